/*
 * Defines the Dagger component tree for the application. The root SingletonC installs
 * DatabaseModule and the application context, and it is the parent of ServiceC and
 * ActivityRetainedC. ActivityRetainedC is the parent of ActivityC and ViewModelC. ActivityC is the
 * parent of FragmentC and ViewC, and FragmentC is the parent of ViewWithFragmentC. A parent gets
 * each child through a small builder module, whose @Binds maps Hilt's generic builder type to the
 * child's own Builder. The injector interfaces a component implements decide which app classes it
 * can inject, such as the activity in ActivityC and the service in ServiceC.
 */
package android.taxi;

import android.taxi.di.DatabaseModule;
import android.taxi.service.NetCabService_GeneratedInjector;
import android.taxi.uifragments.DrivingFragment_GeneratedInjector;
import android.taxi.uifragments.DrivingMultipleCustomersFragment_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * A collection of Components used by android.taxi.AndroidTaxiApplication.
 */
public final class AndroidTaxiApplication_HiltComponents {
  /**
   * The private constructor keeps the outer class from being instantiated elsewhere; it only
   * groups the nested components and modules.
   */
  private AndroidTaxiApplication_HiltComponents() {
  }

  /**
   * A Dagger component used to inject View instances that live inside a Fragment.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Builder for the view-in-fragment component. FragmentC reaches it through
     * ViewWithFragmentCBuilderModule, so views created inside a fragment can use the fragment's
     * bindings as well as their own.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A Dagger component used to inject Fragment instances.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC
      implements DrivingFragment_GeneratedInjector,
                 DrivingMultipleCustomersFragment_GeneratedInjector,
                 FragmentComponent,
                 DefaultViewModelFactories.FragmentEntryPoint,
                 ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
                 GeneratedComponent {
    /**
     * Builder for the fragment component, created from ActivityC through FragmentCBuilderModule.
     * Because FragmentC implements the DrivingFragment and DrivingMultipleCustomersFragment
     * injectors, it injects those two fragments, using activity and singleton bindings inherited
     * from its parents.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A Dagger component used to inject View instances.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * Builder for the plain view component, reached from ActivityC through ViewCBuilderModule;
     * ViewC lists no app injector interfaces.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * A Dagger component for storing {@link androidx.lifecycle.ViewModel} instances.
   */
  @Subcomponent(
      modules = HiltWrapper_HiltViewModelFactory_ViewModelModule.class
  )
  public abstract static class ViewModelC
      implements ViewModelComponent,
                 HiltViewModelFactory.ViewModelFactoriesEntryPoint,
                 GeneratedComponent {
    /**
     * Builder for the ViewModel component, which sits under ActivityRetainedC rather than
     * ActivityC; HiltViewModelFactory uses ViewModelC's entry point to look up ViewModel
     * factories.
     */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * A Dagger component for storing Activity instances.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC
      implements AndroidTaxiActivity_GeneratedInjector,
                 ActivityComponent,
                 DefaultViewModelFactories.ActivityEntryPoint,
                 HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
                 FragmentComponentManager.FragmentComponentBuilderEntryPoint,
                 ViewComponentManager.ViewComponentBuilderEntryPoint,
                 GeneratedComponent {
    // Builder for the activity component. ActivityC injects AndroidTaxiActivity and, through the
    // component-manager entry points, exposes the builders for FragmentC and ViewC.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * A Dagger component that outlives activity configuration changes.
   */
  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class
      }
  )
  public abstract static class ActivityRetainedC
      implements ActivityRetainedComponent,
                 ActivityComponentManager.ActivityComponentBuilderEntryPoint,
                 HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
                 GeneratedComponent {
    // Builder for the retained component, the parent of ActivityC and ViewModelC, which SingletonC
    // reaches through ActivityRetainedCBuilderModule.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * A Dagger component used to inject Service instances.
   */
  @Subcomponent
  public abstract static class ServiceC
      implements NetCabService_GeneratedInjector,
                 ServiceComponent,
                 GeneratedComponent {
    /**
     * Builder for the service component, which injects NetCabService. SingletonC creates it
     * through ServiceCBuilderModule, so services sit outside the activity branch and see only
     * singleton bindings plus their own.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * The root component, providing the singleton bindings.
   */
  @Component(
      modules = {
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ApplicationContextModule.class,
          DatabaseModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements AndroidTaxiApplication_GeneratedInjector,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC.
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by SingletonC.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
