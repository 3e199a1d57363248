/*
 * Holds the service only weakly, so a client must call serviceReference.get() and handle null once
 * the service has been garbage-collected.
 */
package com.mivorio.dev230101.app214458;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by onBind of a local service. Clients get the service through serviceReference; the
 * reference is weak so a kept binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        super();
        serviceReference = new WeakReference<>(service);
    }
}
