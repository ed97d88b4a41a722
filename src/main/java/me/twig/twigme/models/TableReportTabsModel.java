package me.twig.twigme.models;

/**
 * The tabs of a table page ("data.table"), handed whole to TableReportPagerFragment. The present
 * code reads none of its values.
 */
public class TableReportTabsModel {
}
