package top.myrest.myflow.db

/**
 * A document whose id is the next number of its repository, given when it is first saved.
 */
abstract class AutoIncrementDoc : BaseDoc<Int>()
