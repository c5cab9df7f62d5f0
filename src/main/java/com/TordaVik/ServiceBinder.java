package com.TordaVik;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService return: it hands the bound client the service itself. */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service) {
        serviceReference = new WeakReference<Service>(service);
    }
}
