package com.elnetix.piratesfantasy.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.ItemData;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting on the main looper, and platform transactions in a given state. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A paid transaction, moved to "open" or "closed" when asked; its id. */
	public static String paidTransaction(String state) {
		final String[] id = new String[1];
		Debit.OnProcessTransactionComplete moved = new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Debit.Transaction t) {
			}

			@Override
			public void onError(Error error) {
				throw new AssertionError(error.toString());
			}
		};
		ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
		Debit.BillingItem item = new Debit.BillingItem();
		item.setItem(new ItemData());
		items.add(item);
		Debit.setPaying(true);
		Debit.createTransaction(items, "test",
				new Debit.OnProcessTransactionWithDialogComplete() {
					@Override
					public void onSuccess(Debit.Transaction t) {
						id[0] = t.getId();
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(Error error) {
					}
				});
		Debit.setPaying(false);
		if (!state.equals("authorized")) {
			Debit.openTransaction(id[0], moved);
		}
		if (state.equals("closed")) {
			Debit.closeTransaction(id[0], moved);
		}
		return id[0];
	}
}
