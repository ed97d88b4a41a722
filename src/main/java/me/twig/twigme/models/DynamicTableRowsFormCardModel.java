package me.twig.twigme.models;

import java.util.ArrayList;

import me.twig.form.models.ElementModel;

/**
 * One row of a read-only dynamic table: the form elements of its nested submission.
 */
public class DynamicTableRowsFormCardModel {

    private NestedSubmissionModel nestedSubmissionModel;

    public NestedSubmissionModel getNestedSubmissionModel() {
        return nestedSubmissionModel;
    }

    public static class NestedSubmissionModel {
        private ArrayList<ElementModel> formElementModel;

        public ArrayList<ElementModel> getFormElementModel() {
            return formElementModel;
        }
    }
}
