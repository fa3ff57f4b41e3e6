package app.mesh.ble;

import app.client.ble.core.mesh.ProvisioningSession;

import android.util.Log;

import app.util.StrBuilder;

import no.nordicsemi.android.mesh.Group;

public final class CreateGroupAndProvisionTask implements Runnable {

    public final ProvisioningSession provisioner;

    /**
     * Creates a Runnable instance of CreateGroupAndProvisionTask
     * <ul>
     *     <li>1. Create working group</li>
     *     <li>2. Start provisioning</li>
     * </ul>
     * @param provisioner ProvisioningSession instance
     */
    public CreateGroupAndProvisionTask(final ProvisioningSession provisioner) {
        this.provisioner = provisioner;
    }

    @Override
    public final void run() {
        // Create device group
        // Not needed for repeaters
        ProvisioningSession helper = provisioner;
        String name = helper.node_name;
        // Repeater nodes get no working group, but they are still provisioned below.
        if (!name.contains("Repeater")) {
            Log.e("MeshCommon", "createWorkTemp " + name);
            // The group name is MeshHelper.workPrefix followed by the node name, so a node named "X"
            // maps to prefix+"X".
            String newGroupName = StrBuilder.appendAndBuild(new StringBuilder(), MeshHelper.workPrefix, name);
            Group group = MeshHelper.findGroupByName(newGroupName);
            // An existing group is reused, so running this again does not make duplicates.
            if (group == null) {
                // The group is created under the network's first provisioner; this assumes at
                // least one provisioner exists.
                group = MeshHelper.meshManager.getMeshNetwork().createGroup(MeshHelper.meshManager.getMeshNetwork().getProvisioners().get(0), newGroupName);
                boolean ret = MeshHelper.meshManager.getMeshNetwork().addGroup(group);
                Log.e("MeshCommon", StrBuilder.builder("Create g=").append(group.getName()).append(" ").append(group.getAddress()).append(" ret=").append(ret).toString());
            }
        }

        helper.meshApi.startProvisioning(helper.unprovisionedNode);
    }
}
