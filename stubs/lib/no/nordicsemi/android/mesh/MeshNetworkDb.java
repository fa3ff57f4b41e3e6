// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh;

import androidx.room.RoomDatabase;

import no.nordicsemi.android.mesh.data.ApplicationKeyDao;
import no.nordicsemi.android.mesh.data.ApplicationKeysDao;
import no.nordicsemi.android.mesh.data.GroupDao;
import no.nordicsemi.android.mesh.data.GroupsDao;
import no.nordicsemi.android.mesh.data.MeshNetworkDao;
import no.nordicsemi.android.mesh.data.NetworkKeyDao;
import no.nordicsemi.android.mesh.data.NetworkKeysDao;
import no.nordicsemi.android.mesh.data.ProvisionedMeshNodeDao;
import no.nordicsemi.android.mesh.data.ProvisionedMeshNodesDao;
import no.nordicsemi.android.mesh.data.ProvisionerDao;
import no.nordicsemi.android.mesh.data.ProvisionersDao;
import no.nordicsemi.android.mesh.data.SceneDao;
import no.nordicsemi.android.mesh.data.ScenesDao;

/**
 * The library's Room database of mesh networks; MeshNetworkDb_Impl is its generated implementation.
 * The stand-in MeshManagerApi keeps its network as JSON and does not use this database.
 */
public abstract class MeshNetworkDb extends RoomDatabase {
  public abstract MeshNetworkDao meshNetworkDao();

  public abstract NetworkKeyDao networkKeyDao();

  public abstract NetworkKeysDao networkKeysDao();

  public abstract ApplicationKeyDao applicationKeyDao();

  public abstract ApplicationKeysDao applicationKeysDao();

  public abstract ProvisionerDao provisionerDao();

  public abstract ProvisionersDao provisionersDao();

  public abstract ProvisionedMeshNodeDao provisionedMeshNodeDao();

  public abstract ProvisionedMeshNodesDao provisionedMeshNodesDao();

  public abstract GroupsDao groupsDao();

  public abstract GroupDao groupDao();

  public abstract ScenesDao scenesDao();

  public abstract SceneDao sceneDao();
}
