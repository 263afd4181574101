/*
 * RxJava retry rule for Observable.retryWhen: a failed request is tried again up to maxRetries
 * times, each after delaySeconds; the error after the last retry goes on to the subscriber.
 * The short-drama feed uses it as new RetryWithDelay(2L, 2): two more tries, two seconds apart.
 */
package net;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

public class RetryWithDelay implements Function<Observable<Throwable>, ObservableSource<?>> {
    private final long delaySeconds;
    private final int maxRetries;
    private int retryCount;

    public RetryWithDelay(long delaySeconds, int maxRetries) {
        this.delaySeconds = delaySeconds;
        this.maxRetries = maxRetries;
    }

    @Override
    public ObservableSource<?> apply(Observable<Throwable> errors) {
        return errors.flatMap(error -> ++retryCount <= maxRetries
                ? Observable.timer(delaySeconds, TimeUnit.SECONDS)
                : Observable.error(error));
    }
}
