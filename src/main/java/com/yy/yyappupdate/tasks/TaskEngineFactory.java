/*
 * The only public way to make a TaskEngine, whose constructor is package-private.
 */
package com.yy.yyappupdate.tasks;

public class TaskEngineFactory {

    public static TaskEngine createTaskEngine() {
        return new TaskEngine();
    }
}
