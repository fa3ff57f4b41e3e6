// Stand-in for the Nordic mesh library, written from the app's calls (no registry serves it).
package no.nordicsemi.android.mesh.data;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room's generated implementation of NetworkKeyDao, bound to the database that creates it.
 */
public final class NetworkKeyDao_Impl implements NetworkKeyDao {
  private final RoomDatabase __db;

  public NetworkKeyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  /** Type converter classes this DAO needs; it needs none. */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
