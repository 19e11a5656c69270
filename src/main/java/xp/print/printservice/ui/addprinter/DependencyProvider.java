package xp.print.printservice.ui.addprinter;

import android.content.ComponentCallbacks;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.koin.android.ext.android.ComponentCallbackExtKt;
import org.koin.core.qualifier.Qualifier;

// Resolves the AddPrinterViewModel instance from the dependency container of the given component
public final class DependencyProvider extends Lambda implements Function0 {
   /**
    * The stored request data is used every time invoke runs.
    */
   final ComponentCallbacks callbacks;
   final Qualifier qualifier;
   final Function0 parameters;

   /**
    * The activity passes no qualifier and empty parameters.
    */
   public DependencyProvider(ComponentCallbacks callbacks, Qualifier qualifier, Function0 parameters) {
      super(0);
      this.callbacks = callbacks;
      this.qualifier = qualifier;
      this.parameters = parameters;
   }

   @Override
   public final Object invoke() {
      // Each call makes a new request; the lazy value in the activity is what makes the lookup run
      // only once.
      return ComponentCallbackExtKt.getKoin(this.callbacks).get(JvmClassMappingKt.getKotlinClass(AddPrinterViewModel.class), this.qualifier, this.parameters);
   }
}
