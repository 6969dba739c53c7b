/*
 * a plain book record with public fields and no methods or checks.
 */
package example;

import java.time.LocalDate;

public class Book {
    public Long id;
    public String authorName;
    public String title;
    public LocalDate published;
}
