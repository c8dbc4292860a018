/* Stand-in of the Tango SDK's purchase to validate. */
package com.tango.sdk;

public class PurchasedItem {
	public final String productId;
	public final String receipt;
	public final String signature;

	public PurchasedItem(String productId, String receipt, String signature) {
		this.productId = productId;
		this.receipt = receipt;
		this.signature = signature;
	}
}
