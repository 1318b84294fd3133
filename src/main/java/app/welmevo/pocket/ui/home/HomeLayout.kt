package app.welmevo.pocket.ui.home

// ================================================================================
// Layout model

// A home screen layout: its widgets and when it was last updated.
data class HomeLayout(
    val widgets: List<HomeWidget>,
    val updatedAt: String? = null,
)
