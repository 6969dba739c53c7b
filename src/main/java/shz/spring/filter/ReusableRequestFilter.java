/*
 * wraps each HttpServletRequest that passes through the chain. When built, the wrapper copies the
 * whole body into a byte array, and each later getInputStream or getReader call opens a fresh
 * stream over that copy. A handler and the code before it can therefore both read the full body.
 * Requests of other types are passed on unchanged.
 */
package shz.spring.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 请求体可重复读取
 */
public class ReusableRequestFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // only HTTP requests are wrapped, and the wrapping happens before any later filter or
        // servlet can consume the body.
        chain.doFilter(request instanceof HttpServletRequest ? new ReusableRequest((HttpServletRequest) request) : request, response);
    }

    private static final class ReusableRequest extends HttpServletRequestWrapper {
        /**
         * the whole body is held in memory for the life of the request, and an empty body gives an
         * empty array.
         */
        private final byte[] body;

        ReusableRequest(HttpServletRequest request) throws IOException {
            super(request);
            // 容器在请求体被读取后不再解析表单参数,故先解析
            request.getParameterMap();
            body = request.getInputStream().readAllBytes();
        }

        @Override
        public ServletInputStream getInputStream() {
            // a new stream per call, so every caller starts at the first byte and callers never
            // share a read position.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    // true once every byte has been read, and true from the start for an empty
                    // body.
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // the bytes are already in memory, so a read never has to wait.
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    // returns -1 at the end, as ByteArrayInputStream does.
                    return in.read();
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            String encoding = getCharacterEncoding();
            // decodes with the request's character encoding, or with UTF-8 when none is set; an
            // unknown encoding name makes Charset.forName throw.
            return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
        }
    }
}
