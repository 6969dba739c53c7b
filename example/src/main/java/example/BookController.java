/*
 * Serves the book REST endpoints: adds, reads, renames and removes go through BookService, listing
 * by author or publish date queries BookRepository directly, and count and logs return the
 * service's cached count text and op_log rows. Class-level validation makes parameter constraints
 * such as the title check on rename take effect.
 */
package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotBlank;

import org.springframework.util.StreamUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
public class BookController {
    private final BookService service;
    private final BookRepository repository;

    public BookController(BookService service, BookRepository repository) {
        this.service = service;
        this.repository = repository;
    }

    /**
     * the body is read twice: once into the book, once as it came
     */
    @PostMapping("/books")
    public Map<String, Object> add(@RequestBody Book book, HttpServletRequest request) throws IOException {
        // Map.of rejects null values; both values here come from the bound book returned by add
        // and from copyToString, which returns a String.
        return Map.of("added", service.add(book), "body", StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
    }

    @GetMapping("/books/{id}")
    public Book get(@PathVariable Long id) {
        return service.get(id);
    }

    @PutMapping("/books/{id}")
    public Book rename(@PathVariable Long id, @RequestParam @NotBlank String title) {
        return service.rename(id, title);
    }

    @DeleteMapping("/books/{id}")
    public void remove(@PathVariable Long id) {
        service.remove(id);
    }

    @GetMapping("/books")
    public List<Book> byAuthor(@RequestParam String author) {
        return repository.byAuthor(author);
    }

    @GetMapping("/books/published")
    public List<Book> publishedAfter(@RequestParam LocalDate after) {
        return repository.publishedAfter(after);
    }

    @GetMapping("/count")
    public String count(@RequestParam String author) {
        // The result is cached per author, so repeated calls return the same text, including its
        // original timestamp.
        return service.countOf(author);
    }

    @GetMapping("/logs")
    public List<Map<String, Object>> logs() {
        return service.logs();
    }
}
