package LorroBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WrappedCodecTest {
    @Test
    void transformGivesHexOfUtf8() {
        WrappedCodec codec = new WrappedCodec(null);
        assertEquals("68656c6c6f", codec.transform("hello"));
        assertEquals("c3a9", codec.transform("\u00e9"));
    }
}
