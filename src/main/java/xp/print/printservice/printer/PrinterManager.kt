/*
 * Keeps an in-memory map of printer objects, keyed by name, in step with the printer records the
 * DAO emits, and routes print jobs to them. The subscription made at construction runs the query
 * on the IO scheduler and handles each emitted list on the main thread. For each list it builds a
 * Printer subclass per record, replaces existing entries, drops entries absent from the list and
 * tells every registered listener of each add, update and removal. Jobs are looked up in the map
 * by printer name, while adding and deleting records goes to the database on the IO scheduler
 * without touching the map directly.
 */
package xp.print.printservice.printer

import android.annotation.SuppressLint
import android.printservice.PrintJob
import android.util.Log
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import xp.print.printservice.BuildConfig
import xp.print.printservice.model.data.PrinterAttr
import xp.print.printservice.model.data.PrinterDAO

class PrinterManager(private val mDatabase: PrinterDAO) {
    private val TAG = "PrinterManager"
    private val DEBUG = BuildConfig.DEBUG
    /**
     * Keyed by PrinterAttr.name; the emission handler below is the only code in this class that
     * changes it.
     */
    private var mPrinters = HashMap<String, Printer>()
    private val mCallbackList = ArrayList<onPrinterChangeListener>()
    /**
     * Kept so the subscription can be disposed; until then every new list from the DAO
     * re-synchronises the map.
     */
    var disposable: Disposable? = mDatabase.getPrinters()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object: Consumer<List<PrinterAttr>> {
                override fun accept(it: List<PrinterAttr>) {
                    if (DEBUG) {
                        Log.i(TAG,"PrinterManager query result:" + it.size.toString())
                    }
                    // Every record gets a fresh Printer. An existing entry with the same name
                    // first has remove() called on it and is then replaced, so listeners receive
                    // the new instance in onPrinterUpdate.
                    for ( attr in it) {
                        if (mPrinters.containsKey(attr.name)) {
                            mPrinters[attr.name]?.remove()
                            mPrinters.put(attr.name, generatePrinter(attr))
                            mCallbackList.forEach {
                                cb -> cb.onPrinterUpdate(mPrinters.get(attr.name)!!)
                            }
                        } else {
                            mPrinters.put(attr.name, generatePrinter(attr))
                            mCallbackList.forEach {
                                cb -> cb.onPrinterAdd(mPrinters.get(attr.name)!!)
                            }
                        }
                    }
                    // Removals are collected first and applied afterwards, because removing from
                    // mPrinters while iterating its values would throw
                    // ConcurrentModificationException. An entry stays only if its mAttr equals a
                    // record in this list, and entries just built from this list always pass. For
                    // example, a map holding A and B with a list holding A and C gives A updated,
                    // C added, and B reported removed and dropped.
                    val removeprinter = ArrayList<Printer>()
                    mPrinters.values.forEach {
                        p -> if (!it.contains(p.mAttr)) {
                            removeprinter.add(p)
                        }
                    }
                    removeprinter.forEach {
                        r -> mCallbackList.forEach {
                            cb -> cb.onPrinterRemove(r)
                        }
                        mPrinters.remove(r.mName)
                    }
                }
            }, object: Consumer<Throwable> {
                // Query errors are only logged; after onError the RxJava stream ends, so later
                // database changes no longer reach the map.
                override fun accept(it: Throwable) {
                    Log.e(TAG,"PrinterManager query error, ${it.message}")
                }
            }, object: Action {
                override fun run() {
                    if (DEBUG) {
                        Log.i(TAG,"PrinterManager query complete")
                    }
                }
            });

    companion object {
        /**
         * The pool has one thread more than the available processors, e.g. 5 threads on a 4-core
         * device, and is exposed as an RxJava Scheduler shared by all instances.
         */
        private val executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1)
        val scheduler: Scheduler = Schedulers.from(executor)
    }

    /**
     * Maps the stored type to a Printer subclass; any type other than BT, USB or INTERNET falls
     * back to a Bluetooth printer.
     */
    private fun generatePrinter(attr: PrinterAttr) : Printer {
        return if(attr.type == Printer.BT) {
            BTPrinter(attr.name, attr)
        } else if (attr.type == Printer.USB) {
            USBPrinter(attr.name, attr)
        } else if (attr.type == Printer.INTERNET) {
            NETPrinter(attr.name, attr)
        } else {
            BTPrinter(attr.name, attr)
        }
    }

    /**
     * Callbacks from the database subscription run on the Android main thread, because the handler
     * observes there.
     */
    interface onPrinterChangeListener {
        fun onPrinterAdd(printer: Printer)
        fun onPrinterUpdate(printer: Printer)
        fun onPrinterRemove(printer: Printer)
    }

    /**
     * Returns a copy, so later changes to the map do not show in the returned list.
     */
    fun getPrinters(): List<Printer> {
        return mPrinters.values.toMutableList()
    }

    fun getPrinterByName(name: String): Printer? {
        return mPrinters[name]
    }

    /**
     * Registering the same listener twice is ignored, so each listener is notified once per
     * change.
     */
    fun registerOnPrinterChangeListener(cb: onPrinterChangeListener) {
        if (!mCallbackList.contains(cb)) {
            mCallbackList.add(cb)
        }
    }

    fun unRegisterOnPrinterChangeListener(cb: onPrinterChangeListener) {
        if (mCallbackList.contains(cb)) {
            mCallbackList.remove(cb)
        }
    }

    /**
     * Returns false without queuing when no printer with this name is in the map.
     */
    fun enqueueTaskToPrinter(job: ByteArray, printerId: String): Boolean {
        val printer = mPrinters[printerId]
        if ( printer != null) {
            printer.enqueue( job )
            return true
        }
        return false
    }

    /**
     * Looks the printer up by the local id of the job's PrinterId, which has to equal the record
     * name used as map key. A job without a printer id, or with an unknown one, gives false.
     */
    fun enqueueTask(job: PrintJob) : Boolean {
        val info = job.info
        val printerId = info.printerId
        val printer = mPrinters[printerId?.localId]
        if (printer != null) {
            printer.enqueue(job)
            return true
        }
        return false
    }

    /**
     * Cancelling a job whose printer is not in the map does nothing.
     */
    fun cancelTask(job: PrintJob) {
        val info = job.info
        val printerId = info.printerId
        val printer = mPrinters[printerId?.localId]
        if (printer != null) {
            printer.cancel(job)
        }
    }

    /**
     * Only writes the record on the IO scheduler; the map changes only when the DAO subscription
     * delivers a new list.
     */
    fun addPrinter(printer: PrinterAttr) {
        mDatabase.savePrinters(printer)
                .subscribeOn(Schedulers.io())
                .subscribe(object: Action{
                    override fun run() {
                        Log.e(TAG,"PrinterManager addPrinter complete")
                    }
                }, object : Consumer<Throwable>{
                    override fun accept(it: Throwable) {
                        if (DEBUG) {
                            Log.e(TAG,"PrinterManager addPrinter error")
                        }
                    }
                });
    }

    /**
     * Wraps the blocking DAO delete in a Single so it runs on the IO scheduler; the Int result
     * only triggers the log line.
     */
    @SuppressLint("CheckResult")
    fun removePrinters() {
        io.reactivex.Single.fromCallable {
                    return@fromCallable mDatabase.removeAllPrinters()
                }
                .subscribeOn(Schedulers.io())
                .subscribe(object : Consumer<Int> {
                    override fun accept(it: Int) {
                        Log.e(TAG,"PrinterManager removeAllPrinters complete")
                    }
                }, object : Consumer<Throwable>{
                    override fun accept(it: Throwable) {
                        if (DEBUG) {
                            Log.e(TAG,"PrinterManager removeAllPrinters error")
                        }
                    }
                })
    }

    /**
     * Same pattern as removePrinters for a single record name; the map is not changed here.
     */
    @SuppressLint("CheckResult")
    fun removePrinterByName(name: String) {
        io.reactivex.Single.fromCallable {
                    return@fromCallable mDatabase.removePrinterByName(name)
                }
                .subscribeOn(Schedulers.io())
                .subscribe(object : Consumer<Int> {
                    override fun accept(it: Int) {
                        Log.e(TAG,"PrinterManager removePrinter $name complete")
                    }
                }, object : Consumer<Throwable>{
                    override fun accept(it: Throwable) {
                        if (DEBUG) {
                            Log.e(TAG,"PrinterManager removePrinter $name error")
                        }
                    }
                })
    }
}
