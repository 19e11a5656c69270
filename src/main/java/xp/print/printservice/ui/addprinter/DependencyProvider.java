package xp.print.printservice.ui.addprinter;

import android.content.ComponentCallbacks;

import data.PrinterService;

import functions.Provider;

import injection.ComponentInjection;

import internal.ClassReferences;
import internal.LambdaBase;

import lookup.DependencyRequest;

import scope.DependencyScope;

// Resolves the PrinterService instance from the dependency container of the given component
public final class DependencyProvider extends LambdaBase implements Provider {
   /**
    * The stored request data is used every time provide runs.
    */
   final ComponentCallbacks callbacks;
   final String name;
   final DependencyScope scope;
   final Provider parameters;

   /**
    * The activity passes an empty name, a null scope and empty parameters.
    */
   public DependencyProvider(ComponentCallbacks callbacks, String name, DependencyScope scope, Provider parameters) {
      super(0);
      this.callbacks = callbacks;
      this.name = name;
      this.scope = scope;
      this.parameters = parameters;
   }

   @Override
   public final Object provide() {
      ComponentCallbacks component = this.callbacks;
      String requestName = this.name;
      DependencyScope requestScope = this.scope;
      Provider requestParameters = this.parameters;
      // Each call makes a new request; the LazyValue in the activity is what makes the lookup run
      // only once.
      return ComponentInjection.getContainer(component).getContext().resolve(new DependencyRequest(requestName, ClassReferences.of(PrinterService.class), requestScope, requestParameters));
   }
}
