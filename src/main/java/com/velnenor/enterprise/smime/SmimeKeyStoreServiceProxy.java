/*
 * Gives callers in this process a blocking view of the remote key store. Each method wraps one
 * remote call in a ProxyTask and registers it with setTask. When that succeeds, the method blocks
 * in waitForCompletion and then reads the result that the task left in mReturn. onConnected turns
 * the bound binder into the interface through Stub.asInterface and stores it in mService, which
 * every task calls.
 */
package com.velnenor.enterprise.smime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.velnenor.emailcommon.service.ServiceProxy;
import com.velnenor.mail.log.Elog;

import java.util.Collections;
import java.util.List;

public class SmimeKeyStoreServiceProxy extends ServiceProxy implements ISmimeKeyStoreService {
  private static final ComponentName SERVICE_COMPONENT = new ComponentName("com.velnenor.enterprise.service", "com.velnenor.enterprise.service.SmimeKeyStoreService");
  /**
   * Default binding target, used by the one-argument constructor.
   */
  private static final Intent DEFAULT_INTENT = new Intent().setComponent(SERVICE_COMPONENT);
  /**
   * Written by a task and read by the caller after waitForCompletion; volatile so that a write
   * made on another thread is visible to the reader.
   */
  private volatile Object mReturn;
  private volatile ISmimeKeyStoreService mService;

  public SmimeKeyStoreServiceProxy(Context context) {
      this(context, DEFAULT_INTENT);
  }

  public SmimeKeyStoreServiceProxy(Context context, Intent intent) {
      super(context, intent);
  }

  /**
   * Returns defaultValue without waiting when setTask reports false. Otherwise it blocks, then
   * casts whatever the task stored to T without a type check.
   */
  private <T> T setTaskAndCheckIfBound(String taskName, T defaultValue, ServiceProxy.ProxyTask task) {
      if(!setTask(task, taskName)) {
          Elog.info(SmimeKeyStoreServiceProxy.class, "setTaskAndCheckIfBound: Service is not available");
          return defaultValue;
      } else {
          waitForCompletion();
          return (T) this.mReturn;
      }
  }

  /**
   * Returns null: this object is a local facade and has no binder of its own.
   */
  public IBinder asBinder() {
      return null;
  }

  public List<String> getAliases() {
      // If the service is unavailable this method returns an empty list, while the other three
      // methods return null.
      return this.setTaskAndCheckIfBound("getAliases", Collections.emptyList(), new ServiceProxy.ProxyTask() {
        public void run() throws RemoteException {
            SmimeKeyStoreServiceProxy.this.mReturn = SmimeKeyStoreServiceProxy.this.mService.getAliases();
        }
      });
  }

  public List<X509ParcelableCertificate> getCertificateChainFromAlias(final String alias) {
      return this.setTaskAndCheckIfBound("getCertificateChainFromAlias", null, new ServiceProxy.ProxyTask() {
          public void run() throws RemoteException {
              SmimeKeyStoreServiceProxy.this.mReturn = SmimeKeyStoreServiceProxy.this.mService.getCertificateChainFromAlias(alias);
          }
      });
  }

  public X509ParcelableCertificate getCertificateFromAlias(final String alias) {
      return this.setTaskAndCheckIfBound("getCertificateFromAlias", null, new ServiceProxy.ProxyTask() {
          public void run() throws RemoteException {
              SmimeKeyStoreServiceProxy.this.mReturn = SmimeKeyStoreServiceProxy.this.mService.getCertificateFromAlias(alias);
          }
      });
  }

  public ParcelablePrivateKey getPrivateKey(final String alias) {
      return this.setTaskAndCheckIfBound("getPrivateKey", null, new ServiceProxy.ProxyTask() {
          public void run() throws RemoteException {
              SmimeKeyStoreServiceProxy.this.mReturn = SmimeKeyStoreServiceProxy.this.mService.getPrivateKey(alias);
          }
      });
  }

  public void onConnected(IBinder service) {
      this.mService = ISmimeKeyStoreService.Stub.asInterface(service);
  }
}
