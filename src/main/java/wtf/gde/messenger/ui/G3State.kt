package wtf.gde.messenger.ui

private class G3State {

    var ready = false

    var js = ""
}
