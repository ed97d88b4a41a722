/*
 * Holds a list of project page request details as one value; the constructor's list is stored and
 * handed back as is.
 */
package me.twig.twigme.helpers;

import java.util.ArrayList;

/**
 * The project page requests that one OfflineStoreProjectTaskForm run queues.
 */
public class ProjectTaskFormUrls
{
    private ArrayList<ProjectTaskFormUrlDetails> projectTaskFormUrlDetails;

    public ProjectTaskFormUrls(ArrayList<ProjectTaskFormUrlDetails> projectTaskFormUrlDetails)
    {
        // Not copied, so later edits to the passed list show through the getter.
        this.projectTaskFormUrlDetails = projectTaskFormUrlDetails;
    }

    public ArrayList<ProjectTaskFormUrlDetails> getProjectTaskFormUrlDetails()
    {
        return projectTaskFormUrlDetails;
    }
}
