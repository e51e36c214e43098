package LorroBex;

public interface ProcessorEvents extends ProcessorListener {
}
