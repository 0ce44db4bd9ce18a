package com.rallarex.app;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<S extends Service> extends Binder {
  private final S service;

  public ServiceBinder(S service) {
    this.service = service;
  }

  public S getService() {
    return service;
  }
}
