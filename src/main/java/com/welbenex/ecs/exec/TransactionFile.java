package com.welbenex.ecs.exec;

/**
 * A transaction (workstation) file of the platform named by the DD key, loaded by class name
 * (for example AS400TransactionFile).
 */
public abstract class TransactionFile extends basicFile {
}
