/*
 * Declares the Dagger component tree that Hilt uses to inject this app, from an application-wide
 * root down to per-view scopes. SingletonC is the root and pulls in the data-layer modules; each
 * nested component becomes a child through a small module whose subcomponents attribute names it
 * and whose single Binds method exposes its Builder as the Hilt builder type. The resulting chain
 * is SingletonC to ActivityRetainedC and ServiceC, ActivityRetainedC to ActivityC and ViewModelC,
 * ActivityC to FragmentC and ViewC, and FragmentC to ViewWithFragmentC.
 */
package com.normerel.app;

import com.normerel.app.di.AppModule;
import com.normerel.app.ui.parental.ParentalGateViewModel_HiltModules;
import com.normerel.app.vm.AccountEditViewModel_HiltModules;
import com.normerel.app.vm.AccountViewModel_HiltModules;
import com.normerel.app.vm.AuthViewModel_HiltModules;
import com.normerel.app.vm.CatalogViewModel_HiltModules;
import com.normerel.app.vm.CatchupWindowsViewModel_HiltModules;
import com.normerel.app.vm.EpgViewModel_HiltModules;
import com.normerel.app.vm.HomeChromeViewModel_HiltModules;
import com.normerel.app.vm.LibraryViewModel_HiltModules;
import com.normerel.app.vm.LiveStreamsViewModel_HiltModules;
import com.normerel.app.vm.ParentalViewModel_HiltModules;
import com.normerel.app.vm.PlayerViewModel_HiltModules;
import com.normerel.app.vm.SeriesBrowseViewModel_HiltModules;
import com.normerel.app.vm.SeriesDetailViewModel_HiltModules;
import com.normerel.app.vm.SettingsViewModel_HiltModules;
import com.normerel.app.vm.SplashViewModel_HiltModules;
import com.normerel.app.vm.VodStreamsViewModel_HiltModules;
import com.normerel.app.vm.VpnViewModel_HiltModules;
import com.normerel.data.di.DatabaseModule;
import com.normerel.data.di.NetworkModule;
import com.normerel.data.di.RepositoryBindingsModule;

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
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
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
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * Acts only as a namespace for the nested components and modules, which Dagger reads through their
 * annotations.
 */
public final class NormeRelApp_HiltComponents {

  /**
   * Blocks instantiation, since nothing here holds state or behaviour of its own.
   */
  private NormeRelApp_HiltComponents() {
  }

  /**
   * Is the deepest component in the tree: a child of FragmentC, reached through
   * ViewWithFragmentCBuilderModule, with no modules or children of its own.
   */
  @Subcomponent
  public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Extends the Hilt builder interface so that code asking for ViewWithFragmentComponentBuilder
     * receives this builder through the Binds method below.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Is a child of ActivityC and installs ViewWithFragmentCBuilderModule, which makes
   * ViewWithFragmentC its child. It also implements the fragment view-model factory entry point.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public static abstract class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Is a child of ActivityC that has no modules, so it only sees bindings it inherits from
   * ActivityC and the components above that.
   */
  @Subcomponent
  public static abstract class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Lists one BindsModule for each of 18 view models; ActivityRetainedC lists a KeyModule for the
   * same 18. Adding or removing a view model means updating both lists, or the two sets drift
   * apart. This component is a child of ActivityRetainedC, not of ActivityC, so view models can
   * draw on retained-scope bindings but not on activity ones.
   */
  @Subcomponent(
      modules = {
          AccountEditViewModel_HiltModules.BindsModule.class,
          AccountViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          CatalogViewModel_HiltModules.BindsModule.class,
          CatchupWindowsViewModel_HiltModules.BindsModule.class,
          EpgViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeChromeViewModel_HiltModules.BindsModule.class,
          LibraryViewModel_HiltModules.BindsModule.class,
          LiveStreamsViewModel_HiltModules.BindsModule.class,
          ParentalGateViewModel_HiltModules.BindsModule.class,
          ParentalViewModel_HiltModules.BindsModule.class,
          PlayerViewModel_HiltModules.BindsModule.class,
          SeriesBrowseViewModel_HiltModules.BindsModule.class,
          SeriesDetailViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SplashViewModel_HiltModules.BindsModule.class,
          VodStreamsViewModel_HiltModules.BindsModule.class,
          VpnViewModel_HiltModules.BindsModule.class
      }
  )
  public static abstract class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Is bound to ViewModelComponentBuilder by ViewModelCBuilderModule so the view-model factory
    // can build one of these per view model.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Injects MainActivity through the injector interface it implements. Its modules make FragmentC
   * and ViewC its children and supply the activity-level default view-model factory.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public static abstract class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Holds one KeyModule per view model and the SavedStateHandle and lifecycle modules, and makes
   * ActivityC and ViewModelC its children. With ActivityRetainedScoped, scoped bindings here live
   * as long as the retained component, not one activity instance.
   */
  @Subcomponent(
      modules = {
          AccountEditViewModel_HiltModules.KeyModule.class,
          AccountViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          CatalogViewModel_HiltModules.KeyModule.class,
          CatchupWindowsViewModel_HiltModules.KeyModule.class,
          EpgViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          HomeChromeViewModel_HiltModules.KeyModule.class,
          LibraryViewModel_HiltModules.KeyModule.class,
          LiveStreamsViewModel_HiltModules.KeyModule.class,
          ParentalGateViewModel_HiltModules.KeyModule.class,
          ParentalViewModel_HiltModules.KeyModule.class,
          PlayerViewModel_HiltModules.KeyModule.class,
          SeriesBrowseViewModel_HiltModules.KeyModule.class,
          SeriesDetailViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SplashViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          VodStreamsViewModel_HiltModules.KeyModule.class,
          VpnViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public static abstract class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Is a child of SingletonC with no modules, so services see only singleton-level bindings.
   */
  @Subcomponent
  public static abstract class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Is the root component and the only one marked Component and not Subcomponent. It gathers the
   * app, database, network and repository-binding modules, and the application-context module.
   * Because it is Singleton, bindings scoped that way are shared by every child.
   * ActivityRetainedCBuilderModule and ServiceCBuilderModule attach its two direct children.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          RepositoryBindingsModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public static abstract class SingletonC implements NormeRelApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Each builder module below follows one pattern: its subcomponents attribute makes the named
   * component a child of whichever component installs the module, and its Binds method casts the
   * concrete Builder to the Hilt builder interface.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  static interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC, so a fragment component is always created below an activity component.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  static interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC, making ViewC a sibling of FragmentC, not a child of it.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  static interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, which places ViewModelC beside ActivityC and not under it.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  static interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC so each activity component hangs from the retained component
   * that outlives it.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  static interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by SingletonC, which makes ActivityRetainedC its child.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  static interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC, giving services a branch that is separate from activities.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  static interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
