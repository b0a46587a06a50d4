/*
 * Checks that FileEnrollmentStore keeps its bytes in one file, returns an empty array and reports
 * a successful delete when that file is absent, and comes back from a Parcel with the same file.
 */
package com.veldenia.smma.enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileEnrollmentStoreTest {

  private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "enroll/enrollments");

  @Test
  public void keepsReturnsAndDeletesTheBytes() {

    FileEnrollmentStore store = new FileEnrollmentStore(file);
    // nothing stored yet: empty, and deleting is no error
    assertArrayEquals(new byte[0], store.getBytes());
    // delete returns true even when there is nothing to delete.
    assertTrue(store.delete());

    store.setBytes(new byte[] { 1, 2, 3 });
    // A second store built from toString() reads the same bytes, so toString() must give the
    // file's path.
    assertArrayEquals(new byte[] { 1, 2, 3 }, new FileEnrollmentStore(new File(store.toString())).getBytes());

    assertTrue(store.delete());
    assertFalse(file.exists());
    assertArrayEquals(new byte[0], store.getBytes());
  }

  @Test
  public void travelsInAParcel() {

    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(new FileEnrollmentStore(file), 0);
    // The parcel is rewound to position 0 before reading. The test's class loader lets
    // readParcelable find the store class.
    parcel.setDataPosition(0);
    EnrollmentStore store = parcel.readParcelable(getClass().getClassLoader());
    parcel.recycle();

    assertEquals(file, ((FileEnrollmentStore) store).getFile());
  }
}
