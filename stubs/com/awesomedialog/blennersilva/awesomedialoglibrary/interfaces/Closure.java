// Stand-in for the AwesomeDialog library's Closure (no registry here serves the library): a button's action.
package com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces;

public interface Closure {
    void exec();
}
