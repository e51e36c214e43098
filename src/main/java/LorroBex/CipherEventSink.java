package LorroBex;

public interface CipherEventSink extends CipherListener {
}
