/*
 * validated service whose greet rejects a blank name; SpringAutoConfigurationTest expects
 * ConstraintViolationException for a single space.
 */
package app;

import javax.validation.constraints.NotBlank;

import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class Greeter {

    public String greet(@NotBlank String name) {
        return "hello " + name;
    }
}
