package net.mivorio.dev459376.app637018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: bound clients get the service itself through it.
 * The reference is weak so a binder kept by the system does not hold on to a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
