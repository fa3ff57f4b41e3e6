/*
 * Drives the mesh screens as a user would, for several test classes: it opens the mesh screen from
 * the main list's popup menu, reads and taps rows of the node list and of the scan dialog, takes a
 * device through pairing, and works the latest list or alert dialog. Every helper looks its views
 * up by id again on each call, and after a tap it idles the app host for a short time before the
 * next read. The steps depend on order: scan returns the dialog that pick, scanRows and scanIcon
 * read, and addNode chains scan, pick, pairAndWait and a resume of the mesh screen. A missing row
 * or entry fails with an AssertionError that lists what was shown.
 */
package jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorix.isd.uno_next.R;
import com.cynorix.isd.uno_next.mesh.MeshAddConnectActivity;
import com.cynorix.isd.uno_next.mesh.MeshNodeInfoActivity;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import app.ble.scan.SpeedScanHelper;
import app.device.CommonUtils;
import app.mesh.ble.MeshHelper;
import host.AppHost;

/** The user's steps on the mesh screens, shared by the mesh test classes. */
final class MeshSteps {
    private MeshSteps() {
    }

    /** Robolectric keeps statics between tests: the mesh screens hand state over through them. */
    static void resetStatics() {
        // Setting MESH_LOG sends Robolectric's log output to stdout so a failing run can be
        // traced; when it is unset, the log stream is left as it is.
        if (System.getenv("MESH_LOG") != null) ShadowLog.stream = System.out;
        // Each field is reset so that a connection, pending task or selected node from one test
        // cannot carry into the next screen that opens.
        MeshHelper.meshManager = null;
        MeshHelper.currentActivity = null;
        // nodeIcons is emptied in place, not nulled, so the field keeps its collection object.
        MeshHelper.nodeIcons.clear();
        CommonUtils.currentActivity = null;
        CommonUtils.dialogShown = false;
        MeshAddConnectActivity.bleDevice2 = null;
        MeshAddConnectActivity.onComplete = null;
        MeshAddConnectActivity.pendingTask = null;
        MeshAddConnectActivity.lastNodeName = null;
        MeshAddConnectActivity.rebindPending = false;
        MeshNodeInfoActivity.selectedNode = null;
        MeshNodeInfoActivity.meshHelper = null;
        MeshNodeInfoActivity.currentDevice = null;
        SpeedScanHelper.instance = null;
        SpeedScanHelper.meshMode = false;
    }

    /** From the start: the main list, its menu, "Mesh". */
    static Activity openMesh() {
        Activity main = AppHost.launch();
        // The main list gets 1000 ms to settle before its menu is used.
        AppHost.idle(1000);
        return menuMesh(main);
    }

    /**
     * The popup listener is called directly with the Mesh item because a shadow popup is not
     * clicked through its views; AppHost.open then takes the screen that was started from main.
     */
    static Activity menuMesh(Activity main) {
        main.findViewById(R.id.menu_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // findItem must find R.id.menu_mesh, or the listener is handed null.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_mesh));
        Activity manage = AppHost.open(main);
        AppHost.idle(300);
        return manage;
    }

    /** The node names the mesh list shows. */
    static List<String> nodeRows(Activity screen) {
        // Only attached children are read, so nodes scrolled out of the RecyclerView are missing,
        // and a list with no children gives an empty result.
        RecyclerView list = screen.findViewById(R.id.lvList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvNodeName);
            out.add(name.getText().toString());
        }
        return out;
    }

    static void tapNode(Activity screen, String name) {
        RecyclerView list = screen.findViewById(R.id.lvList);
        // Taps the first attached row whose name equals name exactly; a partial match does not
        // count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvNodeName)).getText().toString().equals(name)) {
                row.performClick();
                AppHost.idle(300);
                return;
            }
        }
        // The failure message lists the names nodeRows sees, so a wrong expectation shows at once.
        throw new AssertionError("No node " + name + " in " + nodeRows(screen));
    }

    /** Taps "+" and lets the scan run; returns the scan dialog. */
    static Dialog scan(Activity manage) {
        manage.findViewById(R.id.ivAdd).performClick();
        // The scan gets 5000 ms before the latest dialog is taken. The caller gets whichever
        // dialog was shown last, which is the scan dialog only if nothing opened after it.
        AppHost.idle(5000);
        return ShadowDialog.getLatestDialog();
    }

    /** The rows of the scan dialog: title (serial and address) and description. */
    static List<String> scanRows(Dialog scan) {
        ListView list = scan.findViewById(R.id.lvList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each entry joins the row's title and description with " / "; a title "A" and a
            // description "B" give "A / B".
            out.add(((TextView) row.findViewById(R.id.tvTitle)).getText() + " / " + ((TextView) row.findViewById(R.id.tvDesc)).getText());
        }
        return out;
    }

    /** The icon resource of the scan row of a serial. */
    static int scanIcon(Dialog scan, String serial) {
        Drawable icon = ((ImageView) scanRow(scan, serial).findViewById(R.id.ivImage)).getDrawable();
        // getCreatedFromResId gives the drawable resource id the icon was built from, so a test
        // can compare it with an R.drawable value.
        return Shadows.shadowOf(icon).getCreatedFromResId();
    }

    static View scanRow(Dialog scan, String serial) {
        ListView list = scan.findViewById(R.id.lvList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches by prefix because the title begins with the serial and then adds the
            // address; the first attached row that matches wins.
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().startsWith(serial)) return row;
        }
        throw new AssertionError("No row " + serial + " in " + scanRows(scan));
    }

    /** Taps a scan row: the app opens the connect screen, or first asks to reset a foreign node. */
    static void pick(Dialog scan, String serial) {
        ListView list = scan.findViewById(R.id.lvList);
        View row = scanRow(scan, serial);
        // performItemClick needs the row's index among the attached children; the same index is
        // passed as the item id.
        int position = list.indexOfChild(row);
        list.performItemClick(row, position, position);
        AppHost.idle(300);
    }

    /** Picks a device, pairs it with its button when asked, and waits until the connect screen closes. */
    static Activity addNode(Activity manage, String serial) {
        // Order matters: scan and pick must start the connect screen before AppHost.open can take
        // it, and the mesh screen is resumed only after the connect screen has finished.
        pick(scan(manage), serial);
        Activity add = AppHost.open(manage);
        pairAndWait(add);
        AppHost.resume(manage);
        return add;
    }

    static void pairAndWait(Activity add) {
        AppHost.idle(500);
        Button bind = add.findViewById(R.id.btnBind);
        // The bind button is pressed only when its panel is visible and the button is enabled;
        // otherwise the connect screen is left to finish without it.
        if (add.findViewById(R.id.llBind).getVisibility() == View.VISIBLE && bind.isEnabled()) {
            bind.performClick();
        }
        // Pairing and connecting get up to 40 s.
        waitFinished(add, 40000);
    }

    static void waitFinished(Activity activity, long maxMs) {
        // Polls in 1000 ms steps, so maxMs 40000 allows at most 40 idles; the loop stops as soon
        // as the activity is finishing.
        for (long t = 0; t < maxMs && !activity.isFinishing(); t += 1000) {
            AppHost.idle(1000);
        }
        assertTrue(activity.getClass().getSimpleName() + " still shows " + texts(activity), activity.isFinishing());
    }

    static List<String> texts(Activity activity) {
        return AppHost.visibleTexts(activity.getWindow().getDecorView());
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog has been shown yet.
        assertNotNull(dialog);
        return dialog;
    }

    static ListView listOf(Dialog dialog) {
        // The latest dialog may be a platform AlertDialog or an AppCompat one; any other Dialog
        // type makes the cast throw ClassCastException.
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
    }

    /** The entries of the latest list dialog. */
    static List<String> items(Dialog dialog) {
        ListAdapter adapter = listOf(dialog).getAdapter();
        List<String> out = new ArrayList<>();
        // Walks the adapter's full count, not only the rows on screen; String.valueOf turns a null
        // item into "null".
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    /** Taps the entry of the latest list dialog that contains text. */
    static void choose(String text) {
        Dialog dialog = latestDialog();
        List<String> items = items(dialog);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).contains(text)) {
                // Taps the first entry that contains text as a substring, passing a null view and
                // the index as both position and id.
                listOf(dialog).performItemClick(null, i, i);
                AppHost.idle(300);
                return;
            }
        }
        throw new AssertionError("No entry " + text + " in " + items);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    static void press(int which) {
        Dialog dialog = latestDialog();
        // which is a DialogInterface.BUTTON_* constant; if the dialog has no such button,
        // getButton can return null and the click then throws NullPointerException.
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        AppHost.idle(300);
    }

    static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog without a message view gives an empty string rather than null.
        return message == null ? "" : message.getText().toString();
    }
}
