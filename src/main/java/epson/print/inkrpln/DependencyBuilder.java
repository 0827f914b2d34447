package epson.print.inkrpln;

import java.io.Serializable;

/**
 * Creates the dependency objects.
 * Subclasses can override the factory methods.
 */
public class DependencyBuilder implements Serializable {

    public PrinterAdapter createPrinterAdapter() {
        return new PrinterAdapter();
    }

    /**
     * Each call builds a new instance; subclasses override these factories to substitute
     * dependencies.
     */
    public InkRplnRepository createInkRplnRepository() {
        return new InkRplnRepository(false);
    }
}
