/*
 * Produces link text for one field of a store product: for a real publish it emits an SSI catalog
 * tag carrying the product id and field name, and for preview or a null context it looks the value
 * up in the loaded store catalog.
 */
package com.yahoo.sitebuilder;

import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.store.StoreManager;
import com.yahoo.sitebuilder.store.StoreProduct;
import com.yahoo.sitebuilder.store.StoreProductField;

/**
 * this is an 'SSI' tag that will get include it's value at PUBLISH TIME - from the Yahoo Store
 */

public class StoreTagHREF implements HREF {
	/**
	 * Product id and field name, both fixed at construction and reused for the tag and the catalog
	 * lookup.
	 */
	private String productId;
	private String field;
	
	public StoreTagHREF(String productId, String field) {
		this.productId = productId;
		this.field = field;
	}
	
	public String getLinkString(PublishContext context) {
		// Only a non-null context that is not in preview mode takes this branch; a null context
		// falls to the lookup.
		if (context != null && (context == null || ! context.isPreview())) {
			// insert the required SSI tag here
			return "<!--#ystore_catalog id=\"" + productId +
					"\" field=\"" + getProductField() + "\" format=\"text\"-->";
		} else {
			// in preview mode return the actual data
            if (!StoreManager.getInstance().isCatalogLoaded())
                return "";
            // An unloaded catalog, unknown product, missing field or null value each yield an
            // empty string rather than an error.
            StoreProduct product = StoreManager.getStore().getProductByID(productId);
            if (product == null)
                return "";
            StoreProductField fieldValue = product.getField(field);
            if (fieldValue == null)
                return "";
            else {
                // Image fields are rendered through their own HREF with the same context; other
                // values use toString.
                if (fieldValue.getValue() instanceof ImageAsset)
                    return ((ImageAsset)fieldValue.getValue()).getHREF().getLinkString(context);
                else if (fieldValue.getValue() == null)
                    return "";
                else
                    return fieldValue.getValue().toString();
            }

		}
	}
	
	public String getProductField() {
		return field;
	}
	
	public String getProductID() {
		return productId;
	}

    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Object.clone copies both string fields shallowly; the checked exception is rethrown
            // as an Error instead of being declared.
            throw new Error(e);
        }
    }
    
}
