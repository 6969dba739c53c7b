/*
 * Parses trimmed text with TimeHelp.DATE_TIME_PATTERN into a local date-time, then places it in
 * the system default zone to build a Date. Blank text gives null.
 */
package shz.spring.converter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.springframework.core.convert.converter.Converter;

import shz.TimeHelp;
import shz.Validator;

public class StringToDateConverter implements Converter<String, Date> {

    @Override
    public Date convert(String source) {
        if (Validator.isBlank(source))
            return null;
        // atZone shifts a local time that falls in a daylight-saving gap forward, so the resulting
        // instant can differ from the text.
        return Date.from(LocalDateTime.parse(source.trim(), TimeHelp.DATE_TIME_PATTERN).atZone(ZoneId.systemDefault()).toInstant());
    }
}
