// Stand-in for the platform: the host runner (the start); loads a store file, plays the platform's or a caller's part for one command, prints the result and writes the store back.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordCompletedHelper;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreater;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordDelete4Im;
import kd.scmc.im.cal.common.helper.FilterInfoChecker;

public class HostRunner {

    private static final String USAGE = "usage: <store.json> save <entity> <file>\n"
        + "  | list <entity> (open | click <item> | operate <key> | closed <action> <json> | confirm <callback> <Yes|No>) [--select ids]\n"
        + "  | create <entity> <src|dest> <ids> | delete <remove|flag> <form> <ids>\n"
        + "  | lastentry <billIds> <trueEntryIds> <falseEntryIds> | chargeoff <trueIds> <falseIds> | check <entity> <filterFile> <ids>\n"
        + "ids are comma-separated; '-' is none";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println(USAGE);
            System.exit(2);
        }
        Path storeFile = Paths.get(args[0]);
        Store.reset();
        if (Files.exists(storeFile)) {
            Store.load(new String(Files.readAllBytes(storeFile), StandardCharsets.UTF_8));
        }
        try {
            run(Arrays.copyOfRange(args, 1, args.length));
        } catch (KDBizException e) {
            System.out.println("refused: " + e.getMessage());
            return;
        }
        Files.write(storeFile, Store.toJson().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one command on the store as the platform (save, list) or a caller (the rest) would. */
    public static void run(String... args) throws Exception {
        switch (args[0]) {
            case "save":
                save(args[1], Store.read(args[1], JsonParser.parseString(read(args[2]))));
                break;
            case "list":
                List<String> words = new ArrayList<>(Arrays.asList(args));
                int select = words.indexOf("--select");
                Object[] selected = select > 0 ? ids(words.get(select + 1)).toArray() : new Object[0];
                words = select > 0 ? words.subList(0, select) : words;
                List<String> shown = list(args[1], selected, words.subList(2, words.size()).toArray(new String[0]));
                System.out.println(shown.isEmpty() ? "(the view was asked to show nothing)" : String.join("\n", shown));
                break;
            case "create":
                Set<Long> done = new BizGroupRecordCreater(ids(args[3]), args[1], "dest".equals(args[2])).createRecord();
                System.out.println("bills with group records: " + done);
                printRecords();
                break;
            case "delete":
                Map<String, Set<Long>> bills = new HashMap<>();
                bills.put(args[2], ids(args[3]));
                System.out.println("bills in touched records: " + BizGroupRecordDelete4Im.deleteRecord(bills, "remove".equals(args[1])));
                printRecords();
                break;
            case "lastentry":
                BizGroupRecordCompletedHelper.setBizGroupCompleted(ids(args[1]), ids(args[2]), ids(args[3]));
                printRecords();
                break;
            case "chargeoff":
                BizGroupRecordCompletedHelper.setBizGroupCompleted4Chargeoff(ids(args[1]), ids(args[2]));
                printRecords();
                break;
            case "check":
                FilterInfoChecker checker = new FilterInfoChecker(args[1], ids(args[3]), read(args[2]));
                checker.loadSyncBillsByID();
                for (Map.Entry<Long, String> error : checker.doCheckErrorInfo().entrySet()) {
                    System.out.println("bill " + error.getKey() + ": " + error.getValue().trim());
                }
                System.out.println("check done");
                break;
            default:
                System.out.println(USAGE);
        }
    }

    /** The save operation: the entity's registered operation plug-ins, then the save. */
    public static void save(String entity, DynamicObject[] objects) throws Exception {
        for (String name : EntityMetadataCache.getDataEntityType(entity).getPlugins("save")) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name).newInstance();
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(objects));
        }
        SaveServiceHelper.save(objects);
        for (DynamicObject object : objects) {
            System.out.println("saved: " + Store.line(object));
        }
    }

    /**
     * A list view with the entity's list plug-ins and the selected rows; the event ("open", "click item",
     * "operate key", "closed action json", "confirm callback Yes|No") goes to each of them. Returns
     * what the view was asked to show, then the outcome of an operation.
     */
    public static List<String> list(String entity, Object[] selected, String... event) throws Exception {
        FormView view = new FormView();
        boolean cancelled = false;
        for (String name : EntityMetadataCache.getDataEntityType(entity).getPlugins("list")) {
            AbstractListPlugin plugin = (AbstractListPlugin) Class.forName(name).newInstance();
            plugin.setView(view);
            plugin.addControl(new BillList("billlistap", new ListSelectedRowCollection(selected)));
            plugin.registerListener(new EventObject(view));
            if ("open".equals(event[0])) {
                plugin.beforeBindData(new EventObject(view));
            } else if ("click".equals(event[0])) {
                plugin.beforeItemClick(new BeforeItemClickEvent(view, event[1]));
            } else if ("operate".equals(event[0])) {
                BeforeDoOperationEventArgs operation = new BeforeDoOperationEventArgs(new FormOperate(event[1]));
                plugin.beforeDoOperation(operation);
                cancelled = cancelled || operation.isCancel();
            } else if ("closed".equals(event[0])) {
                Object data = new Gson().fromJson(event[2], Map.class);
                plugin.closedCallBack(new ClosedCallBackEvent(view, event[1], data));
            } else if ("confirm".equals(event[0])) {
                plugin.confirmCallBack(new MessageBoxClosedEvent(view, event[1], event[2]));
            }
        }
        List<String> shown = new ArrayList<>(view.getShown());
        if ("operate".equals(event[0])) {
            if (!cancelled && "disable".equals(event[1])) {
                for (Object id : selected) {
                    DynamicObject setting = Store.find(entity, id);
                    setting.set("enable", "0");
                    SaveServiceHelper.save(new DynamicObject[] {setting});
                }
            }
            shown.add("operation " + event[1] + (cancelled ? " cancelled" : " done"));
        }
        return shown;
    }

    private static void printRecords() {
        for (DynamicObject record : Store.headers("im_bgrecord")) {
            System.out.println("im_bgrecord: " + Store.line(record));
        }
    }

    private static Set<Long> ids(String text) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String id : text.split(",")) {
            if (!id.trim().isEmpty() && !"-".equals(id.trim())) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
