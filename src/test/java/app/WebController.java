/*
 * REST endpoints that SpringAutoConfigurationTest uses to check parameter conversion, JSON dates,
 * reading a body twice and form binding. GET /dates binds query parameters to date, time and enum
 * types and echoes them; POST /dates echoes a JSON body together with its raw text; POST /form
 * returns the name field.
 */
package app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.logging.LogLevel;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WebController {

    @GetMapping("/dates")
    public Map<String, Object> dates(Date date, LocalDate day, LocalDateTime time, LogLevel level) {
        // LinkedHashMap keeps the put order, so the JSON keys come out as date, day, time, level.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("date", date);
        map.put("day", day);
        map.put("time", time);
        map.put("level", level);
        return map;
    }

    /**
     * the body is read again after @RequestBody has read it
     */
    @PostMapping("/dates")
    public Map<String, Object> echo(@RequestBody Dates dates, HttpServletRequest request) throws IOException {
        // this second read of the input stream only gives the text when the request has been
        // wrapped by ReusableRequestFilter, which the test enables with
        // spring.auto.filter.reusable=true.
        return Map.of("dates", dates, "raw", StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));
    }

    @PostMapping("/form")
    public String form(String name) {
        return name;
    }

    /**
     * target of the JSON body; its public fields are filled by the JSON reader.
     */
    public static class Dates {
        public Date date;
        public LocalDate day;
        public LocalDateTime time;
    }
}
