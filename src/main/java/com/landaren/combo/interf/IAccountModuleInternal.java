package com.landaren.combo.interf;

/**
 * The account module as other SDK modules see it: adds the calls the game does not make.
 */
public interface IAccountModuleInternal extends IAccountModule {
    /** Drops the current login (token found invalid): the game is told to log in again. */
    void invalidLoginState();
}
