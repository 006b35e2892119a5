/*
 * Supplies this product's version details as a ProductInfo built from fixed constructor values;
 * running main prints them.
 */
package landavio.talk;

import landavio.ProductInfo;

public class Version extends ProductInfo {

	private Version() {

		super("1", "4", ".mdSecureIM     ", "February 16 2005",
				"SSIM_1_4_DEVELOPMENT", "4");

	}

	public static ProductInfo getProductInfo() {

		return new Version();

	}

	public static void main(String[] args) {

		System.out.println(getProductInfo().toString());

	}

}
