package shz.spring;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import app.TestApplication;
import shz.IdProducer;

@SpringBootTest(classes = TestApplication.class)
class SpringAutoConfigurationTest {
    @Autowired
    IdProducer<?, ?> idProducer;

    @Test
    void idProducerGivesDistinctIds() {
        assertNotEquals(idProducer.next(), idProducer.next());
    }
}
