/*
 * Converts text such as " warn " to LogLevel.WARN, ignoring case and surrounding spaces. Blank
 * text gives null.
 */
package shz.spring.converter;

import org.springframework.boot.logging.LogLevel;
import org.springframework.core.convert.converter.Converter;

import shz.Validator;

public class LogConverter implements Converter<String, LogLevel> {

    @Override
    public LogLevel convert(String source) {
        if (Validator.isBlank(source))
            return null;
        // A name that matches no LogLevel constant makes valueOf throw IllegalArgumentException.
        return LogLevel.valueOf(source.trim().toUpperCase());
    }
}
