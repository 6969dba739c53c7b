/*
 * Parses trimmed text into a LocalDate with TimeHelp.DATE_PATTERN. Blank text gives null, and text
 * that does not match throws DateTimeParseException.
 */
package shz.spring.converter;

import java.time.LocalDate;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;
import shz.Validator;

public class StringToLocalDateConverter implements Converter<String, LocalDate> {

    @Override
    public LocalDate convert(String source) {
        if (Validator.isBlank(source))
            return null;
        return LocalDate.parse(source.trim(), TimeHelp.DATE_PATTERN);
    }
}
