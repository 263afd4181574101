/*
 * The app's name for RxJava 2's Observable, the return type of WatchPartyService's calls. It is
 * the library type itself, so Retrofit's RxJava2CallAdapterFactory adapts those calls.
 */
package rx

typealias RxObservable<T> = io.reactivex.Observable<T>
