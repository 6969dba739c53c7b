/*
 * runs TestApplication on a random port with the reusable-request filter switched on and checks
 * what the auto-configuration provides. It covers id generation, string-to-date and enum
 * conversion of request parameters, JSON date handling, a body readable twice, form binding behind
 * the filter and method validation. A separate small context checks that properties can leave
 * converter beans and the filter out.
 */
package shz.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.LinkedMultiValueMap;

import app.Greeter;
import app.TestApplication;
import shz.IdProducer;
import shz.spring.converter.LogConverter;
import shz.spring.converter.StringToDateConverter;
import shz.spring.converter.StringToLocalDateConverter;

@SpringBootTest(classes = TestApplication.class, properties = "spring.auto.filter.reusable=true", webEnvironment = WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class SpringAutoConfigurationTest {
    /**
     * JSON body whose three date fields use the same date-and-time text as the GET query; the POST
     * test expects it echoed both as parsed Dates and as raw text.
     */
    static final String DATES = "{\"date\":\"2024-01-02 03:04:05\",\"day\":\"2024-01-02\",\"time\":\"2024-01-02 03:04:05\"}";

    @Autowired
    IdProducer<?, ?> idProducer;
    @Autowired
    MockMvc mvc;
    @Autowired
    Greeter greeter;

    @Test
    void idProducerGivesDistinctIds() {
        // only inequality of two calls in a row is checked, not any order or format.
        assertNotEquals(idProducer.next(), idProducer.next());
    }

    @Test
    void requestParametersBindThroughConvertersAndDatesWriteAsJson() throws Exception {
        // the strict comparison allows no extra fields, and level=warn in lower case is expected
        // back as WARN.
        mvc.perform(get("/dates?date=2024-01-02 03:04:05&day=2024-01-02&time=2024-01-02 03:04:05&level=warn"))
                .andExpect(content().json("{\"date\":\"2024-01-02 03:04:05\",\"day\":\"2024-01-02\",\"time\":\"2024-01-02 03:04:05\",\"level\":\"WARN\"}", true));
        // empty values, and day given as a single space, are expected to bind as null rather than
        // fail.
        mvc.perform(get("/dates?date=&day= &time=&level="))
                .andExpect(content().json("{\"date\":null,\"day\":null,\"time\":null,\"level\":null}", true));
    }

    @Test
    void jsonBodyReadsDatesAndCanBeReadTwice() throws Exception {
        // $.raw must equal the exact text sent, which needs the body to be read again after
        // @RequestBody has read it.
        mvc.perform(post("/dates").contentType(MediaType.APPLICATION_JSON).content(DATES))
                .andExpect(jsonPath("$.raw").value(DATES))
                .andExpect(content().json("{\"dates\":" + DATES + "}"));
    }

    @Test
    void formParametersReachTheHandlerThroughTheFilter(@Autowired TestRestTemplate rest) {
        // a MultiValueMap of strings is sent as a URL-encoded form, and the handler must still see
        // name after the filter has copied the body.
        assertEquals("shz", rest.postForObject("/form", new LinkedMultiValueMap<>(Map.of("name", List.of("shz"))), String.class));
    }

    @Test
    void validatedBeanRejectsBlankParameter() {
        assertEquals("hello shz", greeter.greet("shz"));
        // a single space is blank for @NotBlank, so the validating proxy throws before greet runs.
        assertThrows(ConstraintViolationException.class, () -> greeter.greet(" "));
    }

    @Test
    void propertiesLeaveBeansOutAndFilterIsOffByDefault() {
        // ApplicationContextRunner builds a small context holding only SpringAutoConfiguration.
        // With converter.log and converter.string-date off, those beans are missing,
        // StringToLocalDateConverter stays because its switch is not set, and the filter is
        // missing because spring.auto.filter.reusable is not set here.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SpringAutoConfiguration.class))
                .withPropertyValues("spring.auto.converter.log=false", "spring.auto.converter.string-date=false")
                .run(context -> assertThat(context)
                        .doesNotHaveBean(LogConverter.class)
                        .doesNotHaveBean(StringToDateConverter.class)
                        .hasSingleBean(StringToLocalDateConverter.class)
                        .doesNotHaveBean("reusableRequestFilter"));
    }
}
