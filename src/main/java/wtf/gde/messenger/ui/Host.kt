package wtf.gde.messenger.ui

class Host(val version: String, val batteryOk: () -> Boolean, val askBattery: () -> Unit)
