/*
 * Stand-in for the Ralnevan platform's billing (not rebuilt here). Transactions are kept in memory
 * and move authorized -> open -> closed. Nothing is paid: createTransaction answers onCancel, as
 * when the player closes the payment dialog, unless a test's own call to setPaying(true) says the
 * player pays.
 */
package com.ralnevan.android.bank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;

public class Debit {

	private static final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
	private static int lastId;
	private static boolean paying;

	/** For tests only: whether the player pays in the payment dialog. */
	public static void setPaying(boolean paying) {
		Debit.paying = paying;
	}

	public static class BillingItem {
		private ItemData item;
		private int quantity;

		public ItemData getItem() {
			return item;
		}

		public void setItem(ItemData item) {
			this.item = item;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
	}

	public static class Transaction {
		private final String id;
		private final List<BillingItem> items;
		private String state = "authorized";

		private Transaction(String id, List<BillingItem> items) {
			this.id = id;
			this.items = items;
		}

		public String getId() {
			return id;
		}

		public String getState() {
			return state;
		}

		public List<BillingItem> getItems() {
			return items;
		}
	}

	public interface OnProcessTransactionComplete {
		void onSuccess(Transaction transaction);

		void onError(Error error);
	}

	public interface OnProcessTransactionWithDialogComplete {
		void onSuccess(Transaction transaction);

		void onCancel();

		void onError(Error error);
	}

	public static void createTransaction(List<BillingItem> items,
			String comment, OnProcessTransactionWithDialogComplete callback) {
		if (!Ralnevan.isInitialized()) {
			callback.onError(new Error("Ralnevan is not initialized"));
		} else if (!paying) {
			callback.onCancel();
		} else {
			Transaction t = new Transaction("T" + (++lastId), items);
			transactions.put(t.getId(), t);
			callback.onSuccess(t);
		}
	}

	public static void openTransaction(String id, OnProcessTransactionComplete callback) {
		move(id, "authorized", "open", callback);
	}

	public static void closeTransaction(String id, OnProcessTransactionComplete callback) {
		move(id, "open", "closed", callback);
	}

	public static void getTransaction(String id, OnProcessTransactionComplete callback) {
		move(id, null, null, callback);
	}

	/** Moves the transaction from one state to the next; a null from only reads it. */
	private static void move(String id, String from, String to,
			OnProcessTransactionComplete callback) {
		Transaction t = transactions.get(id);
		if (!Ralnevan.isInitialized() || t == null) {
			callback.onError(new Error("no transaction " + id));
		} else if (from == null) {
			callback.onSuccess(t);
		} else if (!from.equals(t.state)) {
			callback.onError(new Error("transaction " + id + " is " + t.state));
		} else {
			t.state = to;
			callback.onSuccess(t);
		}
	}
}
