/*
 * Shows the printers known to the view model in a list, keeps one of them selected, and lets the
 * user test, edit, delete or add printers. The adapter copies the printer list once. After that it
 * follows the PrinterManager through change callbacks, which are registered in setupViews and
 * removed in onDestroy. A test click opens the selected printer's stream on an IO thread and then,
 * back on the main thread, queues a test command for that printer by name. The add menu item is
 * enabled only while every permission in the version-dependent list is held. Permission results,
 * denials and the return from the app settings screen all run that check again.
 */
package xp.print.printservice.ui.addprinter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.parameter.DefinitionParametersKt;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import xp.print.printservice.R;
import xp.print.printservice.printer.Printer;
import xp.print.printservice.printer.PrinterManager;
import xp.print.printservice.service.KeepLiveService;
import xp.print.printservice.ui.printerconfig.PrinterConfigActivity;
import xp.print.printservice.ui.settings.SettingsActivity;

/**
 * Holds the selection shared by the adapter and its row holders: selectedPrinter drives row
 * highlighting in bind and the text shown in selectedState.
 */
public final class AddPrintersActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, EasyPermissions.PermissionCallbacks {
   private Printer selectedPrinter;
   public TextView selectedState;
   /**
    * Holds only the most recent test-print subscription; a second click replaces the reference,
    * and onDestroy disposes whichever one is stored at that point.
    */
   private Disposable subscription;
   /**
    * Maps view ids to views found by findCachedView; only non-null lookups are stored, so an id
    * missing from the layout is searched again on each call.
    */
   public Map<Integer, View> viewCache = new LinkedHashMap<>();
   private final String logTag = "AddPrintersActivity";
   private final String adapterTag = "PrinterAdapter";
   private final Lazy<AddPrinterViewModel> printerService;
   private final Lazy<PrinterAdapter> adapter;
   private final String[] permissions;
   /**
    * Request code handed to EasyPermissions with the permission list; the permission callbacks
    * here do not compare it.
    */
   private final int requestCode = 99;

   public AddPrintersActivity() {
      Function0<DefinitionParameters> parameters = DefinitionParametersKt::emptyParametersHolder;
      // The view model is resolved through Koin on the first getPrinterService call, with no
      // qualifier and empty parameters; later calls reuse that same instance.
      this.printerService = LazyKt.lazy(new DependencyProvider(this, null, parameters));
      // PrinterAdapter is an inner class whose constructor reads the view model's printers, so it
      // is built lazily on its first use in setupViews, after the activity exists.
      this.adapter = LazyKt.lazy(() -> new PrinterAdapter());
      String[] required;
      // From Android 12 on, the three newer Bluetooth runtime permissions are added, giving nine
      // entries instead of six.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         required = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE"};
      } else {
         required = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
      }

      this.permissions = required;
   }

   private final void checkPermissions() {
      String[] required = this.permissions;
      boolean granted;
      // Every listed permission must be held; a single missing one counts as not granted. The
      // array is copied before it is passed as varargs.
      if (EasyPermissions.hasPermissions(this, Arrays.copyOf(required, required.length))) {
         granted = true;
      } else {
         granted = false;
      }

      if (granted) {
         ((Toolbar)this.findCachedView(R.id.toolbar)).getMenu().findItem(R.id.action_add).setEnabled(true);
      } else {
         ((Toolbar)this.findCachedView(R.id.toolbar)).getMenu().findItem(R.id.action_add).setEnabled(false);
         int rationaleId = R.string.permissions;
         String rationale = this.getString(rationaleId);
         int code = this.requestCode;
         String[] requested = this.permissions;
         // Asks again with the permissions rationale and request code 99; the outcome returns
         // through onRequestPermissionsResult to the permission callbacks, which call this method
         // again.
         EasyPermissions.requestPermissions(this, rationale, code, Arrays.copyOf(requested, requested.length));
      }
   }

   private final void setupViews() {
      ((ImageView)this.findViewById(R.id.logo)).setAlpha(0.3F);
      int toolbarId = R.id.toolbar;
      ((Toolbar)this.findCachedView(toolbarId)).setTitle(R.string.printer_manager);
      ((Toolbar)this.findCachedView(toolbarId)).inflateMenu(R.menu.printer_manager_menu);
      ((Toolbar)this.findCachedView(toolbarId)).setOnMenuItemClickListener(this);
      RecyclerView list = this.findViewById(R.id.list);
      LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
      list.setLayoutManager(manager);
      list.addItemDecoration(new DividerItemDecoration(this, manager.getOrientation()));
      SimpleItemAnimator animator = new DefaultItemAnimator();
      // Change animations are off so that notifyItemChanged, used to clear the old selection,
      // redraws the row in place instead of cross-fading it.
      animator.setSupportsChangeAnimations(false);
      list.setItemAnimator(animator);
      list.setAdapter(this.getAdapter());
      // From here on the manager's add, update and remove events reach the adapter; the matching
      // unregister is in onDestroy.
      this.getPrinterService().getPrinterManager().registerOnPrinterChangeListener(this.getAdapter());
      // selectedState must be set before updateSelectedState runs, because that method writes to
      // it without a null check.
      this.setSelectedState(this.findViewById(R.id.selected));
      ((ImageButton)this.findViewById(R.id.test_printer)).setOnClickListener(clicked -> onTestPrinterClick(this, clicked));
      // The keep-alive service is only started while notifications are allowed
      if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
         // With notifications off, the stored keepLive preference is forced to false, so the
         // branch below cannot start the service.
         PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("keepLive", false).apply();
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepLive", false)) {
         // startForegroundService exists only from API 26, hence the version check; on older
         // versions the service is not started here.
         this.startForegroundService(new Intent(this, KeepLiveService.class));
         Log.d(this.logTag, "start service KeepLiveService");
      }
   }

   private static final void onTestPrinterClick(AddPrintersActivity activity, View view) {
      // Without a selection only a hint toast appears and nothing runs in the background.
      if (activity.selectedPrinter == null) {
         Toast.makeText(activity, R.string.select_printer, Toast.LENGTH_SHORT).show();
      } else {
         // The stream is opened on an IO thread and the result is handled on the main thread,
         // where the toasts and the queue call run; the Disposable is kept so onDestroy can cancel
         // a test that is still running.
         activity.subscription = Single.fromCallable(() -> openSelectedStream(activity)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
               .subscribe(stream -> onStreamOpened(activity, stream), error -> onStreamFailed(activity, error));
      }
   }

   // Looks up the selected printer by name and opens its output stream
   private static final OutputStream openSelectedStream(AddPrintersActivity activity) throws InterruptedException {
      // Matching compares names, so a list entry counts as the selection when its name equals the
      // selected printer's name, even if it is a different instance.
      Iterator<Printer> iterator = activity.getPrinterService().getPrinters().iterator();
      Printer found;
      String name;
      Printer selected;
      // The loop stops at the first printer whose name equals the selected one; on running out,
      // found is null and no stream is opened.
      do {
         if (!iterator.hasNext()) {
            found = null;
            break;
         }
         found = iterator.next();
         name = found.getMName();
         selected = activity.getSelectedPrinter();
      } while (!Objects.equals(name, selected.getMName()));
      // RxJava 2 turns a null returned from this callable into a NullPointerException error, so a
      // missing printer or a null stream ends in onStreamFailed with the same open_fail toast.
      return found != null ? found.checkConnection() : null;
   }

   private static final void onStreamOpened(AddPrintersActivity activity, OutputStream stream) {
      if (stream == null) {
         Toast.makeText(activity, R.string.open_fail, Toast.LENGTH_LONG).show();
      } else {
         PrinterManager manager = activity.getPrinterService().getPrinterManager();
         // The opened stream is not written to here; the test command bytes are queued through the
         // manager for the printer named by the current selection.
         byte[] testPage = Printer.Companion.getTESTCOMMAND();
         Printer selected = activity.selectedPrinter;
         manager.enqueueTaskToPrinter(testPage, selected.getMName());
      }
   }

   private static final void onStreamFailed(AddPrintersActivity activity, Throwable error) {
      // Every failure, the null case included, shows the same long toast; the error itself is not
      // logged.
      Toast.makeText(activity, R.string.open_fail, Toast.LENGTH_LONG).show();
   }

   /**
    * Looks in the cache first, then calls findViewById. Example: the first call for R.id.toolbar
    * finds and stores the Toolbar, and the later calls in setupViews read it from the map.
    */
   public View findCachedView(int id) {
      View view = this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         if (view != null) {
            this.viewCache.put(id, view);
         }
      }
      return view;
   }

   public final Printer getSelectedPrinter() {
      return this.selectedPrinter;
   }

   public final AddPrinterViewModel getPrinterService() {
      return this.printerService.getValue();
   }

   public final PrinterAdapter getAdapter() {
      return this.adapter.getValue();
   }

   public final TextView getSelectedState() {
      return this.selectedState;
   }

   /**
    * Shows the selected printer's name, or the literal text null when nothing is selected.
    */
   public final void updateSelectedState() {
      TextView view;
      String text;
      if (this.selectedPrinter == null) {
         view = this.getSelectedState();
         text = "null";
      } else {
         view = this.getSelectedState();
         Printer printer = this.selectedPrinter;
         text = printer.getMName();
      }
      view.setText(text);
   }

   /**
    * Only stores the printer; callers must call updateSelectedState and refresh rows themselves,
    * as onItemClick does.
    */
   public final void setSelectedPrinter(Printer printer) {
      this.selectedPrinter = printer;
   }

   public final void setSelectedState(TextView view) {
      this.selectedState = view;
   }

   @Override
   public void onPermissionsDenied(int code, List<String> perms) {
      // Once any requested permission is denied with do-not-ask-again, the system prompt can no
      // longer appear, so the user is sent to the app settings screen; its result comes back in
      // onActivityResult.
      if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
         new AppSettingsDialog.Builder(this).build().show();
      } else {
         // Otherwise the check runs again, which re-requests the missing permissions straight
         // away.
         this.checkPermissions();
      }
   }

   @Override
   public void onPermissionsGranted(int code, List<String> perms) {
      // Part of the list being granted is not enough; checking again either re-requests what is
      // still missing or enables the add item.
      this.checkPermissions();
   }

   @Override
   protected void onActivityResult(int code, int resultCode, Intent data) {
      super.onActivityResult(code, resultCode, data);
      // Returning from the app settings screen
      if (code == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
         this.checkPermissions();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_add_printers);
      this.setupViews();
      // setupViews must run first, because checkPermissions toggles a menu item that exists only
      // after the toolbar menu is inflated.
      this.checkPermissions();
   }

   @Override
   protected void onDestroy() {
      // Unregistering stops the manager from calling into this adapter after the activity is gone.
      this.getPrinterService().getPrinterManager().unRegisterOnPrinterChangeListener(this.getAdapter());
      if (this.subscription != null && !this.subscription.isDisposed()) {
         this.subscription.dispose();
      }
      super.onDestroy();
   }

   @Override
   public boolean onMenuItemClick(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled = true;
      Intent intent;
      // Ids other than add and settings return false, leaving the event unhandled; both known ids
      // open their screen and report true.
      if (itemId != R.id.action_add) {
         if (itemId != R.id.action_settings) {
            return false;
         }
         intent = new Intent(this, SettingsActivity.class);
      } else {
         intent = new Intent(this, PrinterConfigActivity.class);
      }
      this.startActivity(intent);
      return handled;
   }

   @Override
   public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
      // Forwarding the result lets EasyPermissions call onPermissionsGranted or
      // onPermissionsDenied.
      super.onRequestPermissionsResult(code, permissions, grantResults);
      EasyPermissions.onRequestPermissionsResult(code, permissions, grantResults, this);
   }

   /**
    * Inner class, so each row holder reads and changes the enclosing activity's selection.
    */
   public final class PrinterViewHolder extends RecyclerView.ViewHolder {
      /**
       * The printer last passed to bind; the click handlers act on it, so they rely on bind having
       * run for this row.
       */
      private Printer item;
      private final TextView nameView;
      private final TextView typeView;
      private final TextView addressView;
      private final TextView mediaView;
      private final View editButton;
      private final View deleteButton;

      public PrinterViewHolder(final View view) {
         super(view);
         this.nameView = this.itemView.findViewById(R.id.name);
         this.typeView = this.itemView.findViewById(R.id.type);
         this.addressView = this.itemView.findViewById(R.id.address);
         this.mediaView = this.itemView.findViewById(R.id.media);
         this.editButton = this.itemView.findViewById(R.id.edit);
         this.deleteButton = this.itemView.findViewById(R.id.delete);
         this.editButton.setOnClickListener(clicked -> onEditClick(AddPrintersActivity.this, this, clicked));
         this.deleteButton.setOnClickListener(clicked -> onDeleteClick(AddPrintersActivity.this, this, clicked));
         this.itemView.setOnClickListener(clicked -> onItemClick(AddPrintersActivity.this, this, clicked));
      }

      private static final void onEditClick(AddPrintersActivity activity, AddPrintersActivity.PrinterViewHolder holder, View view) {
         Intent intent = new Intent(activity, PrinterConfigActivity.class);
         Printer printer = holder.item;
         // The printer's name serves as its id for the config screen.
         activity.startActivity(intent.putExtra("xp.print.printservice.EXTRA_PRINTER_ID", printer.getMName()));
      }

      /**
       * Deletion happens only after the positive button; the negative button has no listener and
       * just closes the dialog.
       */
      private static final void onDeleteClick(final AddPrintersActivity activity, final AddPrintersActivity.PrinterViewHolder holder, View view) {
         (new AlertDialog.Builder(activity)).setMessage(R.string.delete_confirm_prompt).setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(activity, holder, dialog, which)).setNegativeButton(R.string.no, null).create().show();
      }

      private static final void onDeleteConfirmed(AddPrintersActivity activity, AddPrintersActivity.PrinterViewHolder holder, DialogInterface dialog, int which) {
         AddPrinterViewModel service = activity.getPrinterService();
         Printer printer = holder.item;
         // Deletes by name through the view model; the adapter list is not touched here and
         // changes only when onPrinterRemove is called.
         service.deletePrinter(printer.getMName());
      }

      private static final void onItemClick(AddPrintersActivity activity, AddPrintersActivity.PrinterViewHolder holder, View view) {
         Printer previous = activity.getSelectedPrinter();
         // The previous row is rebound through notifyItemChanged. That rebind runs on a later
         // layout pass, after selectedPrinter below holds the new printer, so bind clears the old
         // highlight.
         if (previous != null) {
            activity.getAdapter().selectPrinter(previous);
         }

         Printer printer = holder.item;
         activity.setSelectedPrinter(printer);
         activity.updateSelectedState();
         // The new row is highlighted at once instead of waiting for a rebind.
         holder.itemView.setSelected(true);
      }

      public final void bind(Printer item) {
         this.item = item;
         this.nameView.setText(item.getMName());
         int type = item.getMAttr().getType();
         String typeName;
         // Type constants map to labels: BT gives Bluetooth, INTERNET gives Internet, USB gives
         // Usb, and any other value gives Unknown.
         if (type != Printer.BT) {
            if (type != Printer.INTERNET) {
               if (type != Printer.USB) {
                  typeName = "Unknown";
               } else {
                  typeName = "Usb";
               }
            } else {
               typeName = "Internet";
            }
         } else {
            typeName = "Bluetooth";
         }

         this.typeView.setText(typeName);
         this.addressView.setText(item.getMAttr().getAddress());
         this.mediaView.setText(item.getMAttr().getMediaName());
         // Recycled rows must reset their highlight here, because a holder last used for the
         // selected printer may now show another one; the comparison uses Printer.equals.
         this.itemView.setSelected(Objects.equals(item, AddPrintersActivity.this.getSelectedPrinter()));
      }
   }

   public final class PrinterAdapter extends RecyclerView.Adapter<PrinterViewHolder> implements PrinterManager.onPrinterChangeListener {
      /**
       * Copied once from the view model; after that it changes only through the three listener
       * callbacks below.
       */
      private final List<Printer> printers;

      public PrinterAdapter() {
         super();
         // A separate mutable list, so adds and removes made here do not touch the view model's
         // list.
         this.printers = CollectionsKt.toMutableList(AddPrintersActivity.this.getPrinterService().getPrinters());
      }

      @Override
      public int getItemCount() {
         return this.printers.size();
      }

      @Override
      public AddPrintersActivity.PrinterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device, parent, false);
         return new PrinterViewHolder(view);
      }

      @Override
      public void onBindViewHolder(AddPrintersActivity.PrinterViewHolder holder, int position) {
         holder.bind(this.printers.get(position));
      }

      // Refreshes the row that shows the given printer
      public final void selectPrinter(Printer printer) {
         // Linear search by equals. Example: with the list A, B, C and printer B, the index is 1
         // and only row 1 is rebound; a printer not in the list gives -1 and nothing is notified.
         Iterator<Printer> iterator = this.printers.iterator();
         int index = 0;

         while(true) {
            if (iterator.hasNext()) {
               if (!Objects.equals(iterator.next(), printer)) {
                  ++index;
                  continue;
               }

               break;
            }

            index = -1;
            break;
         }

         if (index >= 0) {
            this.notifyItemChanged(index);
         }

      }

      @Override
      public void onPrinterAdd(Printer printer) {
         // The position is read before the add, so it becomes the new last index. Example: with
         // three printers the new one is inserted at 3, the log shows size 3, and the list then
         // holds four.
         int position = this.getItemCount();
         String tag = AddPrintersActivity.this.adapterTag;
         StringBuilder message = new StringBuilder();
         message.append("onPrinterAdd ");
         message.append(printer.getMName());
         message.append(" at ");
         message.append(position);
         message.append(", total size = ");
         message.append(this.printers.size());
         Log.d(tag, message.toString());
         this.printers.add(printer);
         this.notifyItemInserted(position);
      }

      @Override
      public void onPrinterUpdate(Printer printer) {
         // indexOf relies on Printer.equals; an unknown printer gives -1 and the event is only
         // logged.
         int index = this.printers.indexOf(printer);
         String tag = AddPrintersActivity.this.adapterTag;
         StringBuilder message = new StringBuilder();
         message.append("onPrinterUpdate ");
         message.append(printer.getMName());
         message.append(" at ");
         message.append(index);
         message.append(", total size = ");
         message.append(this.printers.size());
         Log.d(tag, message.toString());
         if (index >= 0) {
            // Only media name, dpi and address are copied into the existing object, which stays in
            // its place; other fields of the incoming printer are ignored.
            this.printers.get(index).getMAttr().setMediaName(printer.getMAttr().getMediaName());
            this.printers.get(index).getMAttr().setDpi(printer.getMAttr().getDpi());
            this.printers.get(index).getMAttr().setAddress(printer.getMAttr().getAddress());
            // The whole list is redrawn, not just the changed row.
            this.notifyDataSetChanged();
         }
      }

      @Override
      public void onPrinterRemove(Printer printer) {
         int index = this.printers.indexOf(printer);
         String tag = AddPrintersActivity.this.adapterTag;
         StringBuilder message = new StringBuilder();
         message.append("onPrinterRemove ");
         message.append(printer.getMName());
         message.append(" at ");
         message.append(index);
         message.append(", total size = ");
         message.append(this.printers.size());
         Log.d(tag, message.toString());
         if (index >= 0) {
            // Removing at the index found above keeps the list and the notified position in step.
            this.printers.remove(index);
            this.notifyItemRemoved(index);
         }

      }
   }
}
