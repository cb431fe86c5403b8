/*
 * The three kinds of change, carried as the method of SyncData.
 */
package top.myrest.myflow.enumeration

/**
 * The kind of a data change recorded for sync.
 */
enum class DataModifyMethod {
    ADD,
    UPDATE,
    DELETE,
}
