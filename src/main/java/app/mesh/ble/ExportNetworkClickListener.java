package app.mesh.ble;

import android.app.AlertDialog;
import android.view.View;

import com.cynorix.isd.uno_next.mesh.MeshManageActivity;

import app.util.StrBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import no.nordicsemi.android.mesh.Group;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import app.device.CommonUtils;

public final class ExportNetworkClickListener implements View.OnClickListener {

    public final MeshManageActivity activity;

    public ExportNetworkClickListener(final MeshManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        MeshManageActivity a = activity;
        Objects.requireNonNull(a);

        // The export only runs when CommonUtils.dialogShown is true; otherwise the click does
        // nothing.
        if (!CommonUtils.dialogShown) {
            return;
        }
        String json = MeshHelper.meshManager.exportMeshNetwork();
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(StrBuilder.builder("FULL NETWORK JSON len=").append(json.length()).toString());
        String msgBody = "Nodes:\n";

        Iterator<ProvisionedMeshNode> iterator = StrBuilder.nodeIterator(MeshHelper.meshManager);
        while (iterator.hasNext()) {
            ProvisionedMeshNode nd = iterator.next();
            // Each node lists its name and unicast address, then its subscriptions and
            // publications in hex.
            msgBody = StrBuilder.builder(msgBody).append(nd.getNodeName()).append(" addr:").append(nd.getUnicastAddress()).append("\n").toString();
            MeshModel config = MeshHelper.findSubscriptionModel(nd);
            if (config != null) {
                if (config.getSubscribedAddresses() != null) {
                    msgBody = StrBuilder.concat(msgBody, "    Subscribe: [");
                    for (Integer addr : config.getSubscribedAddresses()) {
                        msgBody = StrBuilder.builder(msgBody).append(Integer.toHexString(addr)).append(", ").toString();
                    }
                    msgBody = StrBuilder.concat(msgBody, "]\n");
                }
            }

            List<Integer> pubs = new ArrayList<>();
            for (Map.Entry<Integer, Element> ele : nd.getElements().entrySet()) {
                if (ele.getValue().getMeshModels() == null) {
                    continue;
                }
                for (Map.Entry<Integer, MeshModel> m : ele.getValue().getMeshModels().entrySet()) {
                    // 4352 is 0x1100, the model ID shown in the "Pubs(0x1100)" label; only that
                    // model's publish addresses are listed.
                    if (m.getValue().getModelId() == 4352 && m.getValue().getPublicationSettings() != null) {
                        pubs.add(m.getValue().getPublicationSettings().getPublishAddress());
                    }
                }
            }
            String sPubs = "";
            for (Integer it : pubs) {
                sPubs = StrBuilder.builder(sPubs).append(Integer.toHexString(it)).append(", ").toString();
            }
            // Each address in a list is followed by ", ", so lists end with a trailing comma.
            msgBody = StrBuilder.joinedBuilder(msgBody + "    Pubs(0x1100):" + sPubs + "\n", "    Elements.size = ").append(nd.getElements().size()).append("\n").toString();
        }
        msgBody = StrBuilder.concat(msgBody, "\nGroups:\n");
        for (Group grp : MeshHelper.meshManager.getMeshNetwork().getGroups()) {
            msgBody = StrBuilder.builder(msgBody).append(grp.getName()).append(":").append(Integer.toHexString(grp.getAddress())).append("\n").toString();
        }
        msgBody += "\n";
        // The raw export JSON comes after the summary, and its length is shown in the title.
        msgBody += json;
        builder.setMessage(msgBody);
        builder.setPositiveButton("ok", new NoOpClickListener());
        builder.create().show();
    }
}
