/*
 * Wraps a TextProcessor and acts as its listener. Text and entries are added as ByteArrayInput
 * objects, convert calls transform, and every listener callback the processor raises is passed on
 * to an optional handler. A checked CryptoException from these calls is rethrown as
 * RuntimeCryptoException, so callers need not declare it.
 */
package LorroBex;

public class ParserWrapper
implements ProcessorListener {
    private TextProcessor parser = null;
    private ProcessorListener handler = null;

    public ParserWrapper() {
        this(null);
    }

    public ParserWrapper(ProcessorListener handler) {
        this(handler, null);
    }

    /**
     * Both shorter constructors end here, passing null defaults. With no callback, the wrapper
     * itself is given to the processor as the second argument as well as the first.
     */
    public ParserWrapper(ProcessorListener handler, Object callback) {
        this.handler = handler;
        try {
            this.parser = new TextProcessor(this, callback == null ? this : callback);
            // initializing is set to true only while the setters below run and is cleared after
            // the try block.
            this.parser.initializing = true;
            this.parser.setStrict(false);
            this.parser.setStartIndex(0);
            this.parser.setPrefix("");
            this.parser.setOffset(0);
            this.parser.setTimeout(60);
        }
        catch (CryptoException e) {
            // ignored
        }
        this.parser.initializing = false;
    }

    /**
     * Wrapping the checked CryptoException lets this method, addEntry and convert stay free of
     * throws clauses.
     */
    public void parseText(String text) {
        try {
            this.parser.addInput(new ByteArrayInput(text));
        }
        catch (CryptoException e) {
            throw new RuntimeCryptoException(e);
        }
    }

    /**
     * Works like parseText, but builds the input from a length and three strings passed through
     * unchanged.
     */
    public void addEntry(int length, String position, String line, String indent) {
        try {
            this.parser.addInput(new ByteArrayInput(length, position, line, indent));
        }
        catch (CryptoException e) {
            throw new RuntimeCryptoException(e);
        }
    }

    public String convert(String format) {
        try {
            return this.parser.transform(format);
        }
        catch (CryptoException e) {
            throw new RuntimeCryptoException(e);
        }
    }

    /**
     * Every listener method follows this pattern: forward the event if a handler was given,
     * otherwise drop it. With the no-argument constructor, every event is dropped.
     */
    @Override
    public void onMessage(int startPos, String outputExt) {
        if (this.handler != null) {
            this.handler.onMessage(startPos, outputExt);
        }
    }

    @Override
    public void onNamedMessage(String path, int startPos, String outputExt) {
        if (this.handler != null) {
            this.handler.onNamedMessage(path, startPos, outputExt);
        }
    }

    @Override
    public void onWarning(int startPos, String outputExt) {
        if (this.handler != null) {
            this.handler.onWarning(startPos, outputExt);
        }
    }

    @Override
    public void onNotice(int startPos, String binaryData) {
        if (this.handler != null) {
            this.handler.onNotice(startPos, binaryData);
        }
    }

    @Override
    public void onStatus(String cononicalPath, int confidence) {
        if (this.handler != null) {
            this.handler.onStatus(cononicalPath, confidence);
        }
    }

    @Override
    public void onDetail(int startPos, String fullPath, String iconInfo) {
        if (this.handler != null) {
            this.handler.onDetail(startPos, fullPath, iconInfo);
        }
    }

    @Override
    public void onSpanList(String cononicalPath, int confidence, String cmdLine, int width, String resourceType, int[] p) {
        if (this.handler != null) {
            this.handler.onSpanList(cononicalPath, confidence, cmdLine, width, resourceType, p);
        }
    }

    @Override
    public void onSpan(String cononicalPath, int confidence, String cmdLine, int width, String resourceType) {
        if (this.handler != null) {
            this.handler.onSpan(cononicalPath, confidence, cmdLine, width, resourceType);
        }
    }

    @Override
    public void onSpanRange(String cononicalPath, int confidence, String cmdLine, int width, String resourceType, int pos, int len) {
        if (this.handler != null) {
            this.handler.onSpanRange(cononicalPath, confidence, cmdLine, width, resourceType, pos, len);
        }
    }

    /**
     * The byte and boolean arrays are forwarded as the same references, so the handler works on
     * the processor's arrays.
     */
    @Override
    public void onData(byte[] data, String cmdLine, String arch, String resourceType, boolean[] p) {
        if (this.handler != null) {
            this.handler.onData(data, cmdLine, arch, resourceType, p);
        }
    }

    @Override
    public void onText(String totalSizeLiteral) {
        if (this.handler != null) {
            this.handler.onText(totalSizeLiteral);
        }
    }
}
