/*
 * Lets a null background result travel through Observable.fromCallable, which cannot emit null
 * itself.
 */
package epson.common;

public class RxBackgroundResultEncapsulator<Result> {
    Result result;
    public <Data> RxBackgroundResultEncapsulator(Data result) {
        this.result = (Result) result;
    }

}
