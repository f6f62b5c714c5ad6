package com.Telnovio.inc.galau;

import android.os.Binder;

// The binder that a local service returns from onBind: it hands out the service.
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }   // ServiceBinder

    public T getService()
    {
        return service;
    }   // getService

}   // class ServiceBinder
