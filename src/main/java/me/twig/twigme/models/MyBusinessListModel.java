/*
 * Gives read-only access to the businesses, with no setters. Each business carries a name, a
 * domain and a tag id.
 */
package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

/**
 * The user's businesses. The stored "business_list" array is wrapped under that key before
 * parsing.
 */
public class MyBusinessListModel {

    /**
     * Maps the JSON key business_list onto the camel-case field, which Gson would otherwise look
     * up as "businessList".
     */
    @SerializedName("business_list")
    private MyBusinessList[] businessList;

    public MyBusinessList[] getBusinessList() {
        return businessList;
    }

    /**
     * Static, so Gson can build entries without an outer instance.
     */
    public static class MyBusinessList {
        private String businessName;
        public String businessDomain;
        private String businessTagID;

        public String getBusinessName() {
            return businessName;
        }

        public String getBusinessDomain() {
            return businessDomain;
        }

        public String getBusinessTagID() {
            return businessTagID;
        }
    }
}
