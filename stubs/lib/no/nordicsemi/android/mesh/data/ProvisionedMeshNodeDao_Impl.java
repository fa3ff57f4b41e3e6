// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.data;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room's generated implementation of ProvisionedMeshNodeDao, bound to the database that creates it.
 */
public final class ProvisionedMeshNodeDao_Impl implements ProvisionedMeshNodeDao {
  private final RoomDatabase __db;

  public ProvisionedMeshNodeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /** Type converter classes this DAO needs; it needs none. */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
