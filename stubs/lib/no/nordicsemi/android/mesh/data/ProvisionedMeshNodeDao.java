// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.data;

/**
 * Room DAO of the mesh database; MeshNetworkDb hands it out. The app calls none of its queries.
 */
public interface ProvisionedMeshNodeDao {
}
