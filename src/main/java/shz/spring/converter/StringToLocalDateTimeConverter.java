/*
 * Parses trimmed text into a LocalDateTime with TimeHelp.DATE_TIME_PATTERN and applies no time
 * zone. Blank text gives null.
 */
package shz.spring.converter;

import java.time.LocalDateTime;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;
import shz.Validator;

public class StringToLocalDateTimeConverter implements Converter<String, LocalDateTime> {

    @Override
    public LocalDateTime convert(String source) {
        if (Validator.isBlank(source))
            return null;
        return LocalDateTime.parse(source.trim(), TimeHelp.DATE_TIME_PATTERN);
    }
}
