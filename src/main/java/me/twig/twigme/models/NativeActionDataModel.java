package me.twig.twigme.models;

/**
 * The data of a NATIVE action (call, share, mail, shortcut, download). The JSON keys are the field
 * names.
 */
public class NativeActionDataModel {

    public String name;
    public String url;
    public String method;
    public String jsondata;
    public String imgurl;
    public String email;
    public String[] emailIds;
    public String emailSubject;
    public String emailBody;
    public String filename;
    public String shareText;
    public String telephone;
}
