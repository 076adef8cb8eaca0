/*
 * A Hilt entry point, installed in the service component, through which NetCabService has its
 * fields injected.
 */
package android.taxi.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface NetCabService_GeneratedInjector {
  void injectNetCabService(NetCabService netCabService);
}
