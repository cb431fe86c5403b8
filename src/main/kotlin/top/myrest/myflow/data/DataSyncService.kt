/*
 * A plugin implements start and stop for its transport. DataSyncServices keeps one instance per
 * class name, starting it when it is enabled and stopping it when it is disabled. The settings
 * page renders getSettingsContent beneath the service's checkbox.
 */
package top.myrest.myflow.data

import top.myrest.myflow.component.SettingsContent

/**
 * A way of exchanging sync lines with other devices, declared by a plugin in the
 * data-sync-services of its plugin-spec.yml. Lines received from other devices are put into
 * [top.myrest.myflow.db.MyDb.syncFromQueue].
 */
interface DataSyncService {

    fun start()

    fun stop()

    /**
     * Sends one line of local changes to the other devices.
     */
    fun writeData(data: String)

    /**
     * The service's own settings, shown on the data sync page while it is enabled.
     */
    fun getSettingsContent(): SettingsContent
}
