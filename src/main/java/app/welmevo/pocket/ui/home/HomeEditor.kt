/*
 * Builds three bottom-sheet dialogs for editing the home screen: a catalogue of widget types to
 * add, an options form for one widget, and a picker of saved articles. Each public show method
 * inflates a sheet layout and wraps it with the private sheet helper in an expanded dialog. It
 * fills a container with rows, colours them when the theme lambda returns non-null, and reports
 * results through a callback. The options sheet sends a growing map of edited keys after each
 * edit. The picker loads articles from data inside scope and redraws its list whenever the search
 * text changes.
 */
package app.welmevo.pocket.ui.home

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import app.welmevo.pocket.data.api.Article
import app.welmevo.pocket.databinding.HomeBodyTextBinding
import app.welmevo.pocket.databinding.HomeCatGroupBinding
import app.welmevo.pocket.databinding.HomeCatItemBinding
import app.welmevo.pocket.databinding.HomeOptSelectBinding
import app.welmevo.pocket.databinding.HomeOptTextBinding
import app.welmevo.pocket.databinding.HomeOptToggleBinding
import app.welmevo.pocket.databinding.HomePickRowBinding
import app.welmevo.pocket.databinding.SheetHomeCatalogueBinding
import app.welmevo.pocket.databinding.SheetHomeOptionsBinding
import app.welmevo.pocket.databinding.SheetHomePickBinding
import app.welmevo.pocket.ui.library.ArticleAdapter
import app.welmevo.pocket.ui.theme.PocketTheme

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The editor's sheets: the widget catalogue, a widget's options (toggles,
 * selects, number and text fields) and the article picker. All themed from
 * [theme].
 */
class HomeEditor(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val data: HomeData,
    private val theme: () -> PocketTheme?,
) {

    /**
     * Rows are grouped by HomeCatalogue.GROUPS in that order, so a definition whose group is not
     * in GROUPS never appears. A tap closes the sheet first and then passes def.type to onPick.
     */
    fun showCatalogue(onPick: (String) -> Unit) {
        val b = SheetHomeCatalogueBinding.inflate(LayoutInflater.from(activity))
        val sheet = sheet(b.root)
        theme()?.let {
            b.root.setBackgroundColor(it.bg)
            b.catalogueHeading.setTextColor(it.text)
        }
        val infl = LayoutInflater.from(activity)
        for (group in HomeCatalogue.GROUPS) {
            HomeCatGroupBinding.inflate(infl, b.catalogueContainer, true).catGroupLabel.apply {
                text = group
                theme()?.let { setTextColor(it.textDim) }
            }
            for (def in HomeCatalogue.ALL.filter { it.group == group }) {
                val row = HomeCatItemBinding.inflate(infl, b.catalogueContainer, true)
                row.catName.text = def.name
                row.catBlurb.text = def.blurb
                theme()?.let {
                    row.catName.setTextColor(it.text)
                    row.catBlurb.setTextColor(it.textDim)
                    row.catPlus.imageTintList = ColorStateList.valueOf(it.link)
                    tintPanel(row.root, it)
                }
                row.root.setOnClickListener { sheet.dismiss(); onPick(def.type) }
            }
        }
        sheet.show()
    }

    /**
     * Options as a column of real controls. onChange is called as the user goes
     * (a toggle flips, a choice lands, a field blurs) so many options can change
     * in one open with no per-option save button.
     */
    fun showOptions(widget: HomeWidget, onChange: (Map<String, JsonElement>) -> Unit) {
        // An unknown widget type returns before any sheet is built, so onChange is never called.
        val def = HomeCatalogue.def(widget.type) ?: return
        val b = SheetHomeOptionsBinding.inflate(LayoutInflater.from(activity))
        val sheet = sheet(b.root)
        val t = theme()
        t?.let {
            b.root.setBackgroundColor(it.bg)
            b.optionsHeading.setTextColor(it.text)
        }
        b.optionsHeading.text = "${def.name} options"

        val infl = LayoutInflater.from(activity)
        // One accumulator for the whole sheet -- onChange is fired with the
        // full merged delta so far, so every write carries every prior write.
        val pending = mutableMapOf<String, JsonElement>()

        for (opt in def.options) when (opt.type) {
            HomeCatalogue.OptionType.TOGGLE -> {
                val row = HomeOptToggleBinding.inflate(infl, b.optionsContainer, true)
                row.optToggle.text = opt.label
                // The checked state is set before the listener is attached, so the stored value is
                // not emitted as a change.
                row.optToggle.isChecked = widget.bool(opt.key, opt.boolDefault)
                t?.let { row.optToggle.setTextColor(it.text) }
                row.optToggle.setOnCheckedChangeListener { _, checked ->
                    emit(pending, onChange, opt.key, JsonPrimitive(checked))
                }
            }

            HomeCatalogue.OptionType.SELECT -> {
                val row = HomeOptSelectBinding.inflate(infl, b.optionsContainer, true)
                row.optLabel.text = opt.label
                t?.let { row.optLabel.setTextColor(it.textDim) }
                val labels = opt.choices.map { it.second }
                val ids = opt.choices.map { it.first }
                row.optSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
                val current = widget.str(opt.key, opt.stringDefault)
                // A stored value missing from ids gives -1, which is coerced to 0 so the first
                // choice shows. Its initial selection report then differs from the stored value
                // and is emitted.
                row.optSpinner.setSelection(ids.indexOf(current).coerceAtLeast(0), false)
                row.optSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                        val chosen = ids.getOrNull(pos) ?: return
                        // Only emit on a real change (the spinner also reports
                        // its initial selection).
                        if (chosen != widget.str(opt.key, opt.stringDefault) || opt.key in pending) {
                            emit(pending, onChange, opt.key, JsonPrimitive(chosen))
                        }
                    }
                    override fun onNothingSelected(p: AdapterView<*>?) {}
                }
            }

            HomeCatalogue.OptionType.NUMBER, HomeCatalogue.OptionType.TEXT -> {
                val row = HomeOptTextBinding.inflate(infl, b.optionsContainer, true)
                row.optLabel.text = opt.label
                row.optInput.hint = opt.placeholder
                val isNum = opt.type == HomeCatalogue.OptionType.NUMBER
                if (isNum) {
                    row.optInput.inputType = InputType.TYPE_CLASS_NUMBER
                    row.optInput.setText(widget.int(opt.key, opt.intDefault).toString())
                } else row.optInput.setText(widget.str(opt.key, opt.stringDefault))
                t?.let {
                    row.optLabel.setTextColor(it.textDim)
                    row.optInput.setTextColor(it.text)
                    row.optInput.setHintTextColor(it.textDim)
                    tintPanel(row.optInput, it)
                }
                // Shared by blur and the keyboard action, so both paths validate and emit the same
                // way.
                val commit = {
                    val raw = row.optInput.text.toString()
                    if (isNum) {
                        // The number is clamped to the option's range. For example, with min 1 and
                        // max 10, "25" becomes 10, while "" or "abc" falls back to intDefault. The
                        // field is then rewritten so it shows the value that was actually sent.
                        val n = raw.toIntOrNull()?.coerceIn(opt.min, opt.max) ?: opt.intDefault
                        row.optInput.setText(n.toString())
                        emit(pending, onChange, opt.key, JsonPrimitive(n))
                    } else {
                        emit(pending, onChange, opt.key, JsonPrimitive(raw))
                    }
                }
                row.optInput.setOnFocusChangeListener { _, has -> if (!has) commit() }
                // The action commits and then clears focus, and losing focus commits again. One
                // action can therefore call onChange twice with the same map.
                row.optInput.setOnEditorActionListener { v, _, _ ->
                    commit(); v.clearFocus(); true
                }
            }
        }

        // Flush any in-progress edit when the sheet closes.
        sheet.setOnDismissListener { b.optionsContainer.clearFocus() }
        sheet.show()
    }

    private fun emit(
        pending: MutableMap<String, JsonElement>,
        onChange: (Map<String, JsonElement>) -> Unit,
        key: String,
        value: JsonElement,
    ) {
        // A copy is sent to the callback, so later writes never change a map the callback already
        // holds.
        pending[key] = value
        onChange(pending.toMap())
    }

    /**
     * Returns the chosen article ids through onDone only when Done is pressed. Dismissing the
     * sheet any other way reports nothing.
     */
    fun showPicker(current: List<String>, onDone: (List<String>) -> Unit) {
        val b = SheetHomePickBinding.inflate(LayoutInflater.from(activity))
        val sheet = sheet(b.root)
        val t = theme()
        t?.let {
            b.root.setBackgroundColor(it.bg)
            b.pickHeading.setTextColor(it.text)
            b.pickSearch.setTextColor(it.text)
            b.pickSearch.setHintTextColor(it.textDim)
            tintPanel(b.pickSearch, it)
        }
        // The selection lives outside paint, so checks made under one filter survive redraws and
        // filter changes. Ids in current that match no loaded article are never unchecked and stay
        // chosen.
        val chosen = current.toMutableSet()
        var all: List<Article> = emptyList()
        var loaded = false
        val infl = LayoutInflater.from(activity)

        // Rebuilds the whole list on each call. It matches the filter case-insensitively against
        // the display title or site name, and an empty result shows one of three messages
        // depending on loading state.
        fun paint(filter: String) {
            b.pickContainer.removeAllViews()
            val shown = if (filter.isBlank()) all else all.filter {
                ArticleAdapter.displayTitle(it).contains(filter, true) ||
                    (it.siteName ?: "").contains(filter, true)
            }
            if (shown.isEmpty()) {
                HomeBodyTextBinding.inflate(infl, b.pickContainer, true).homeMessage.apply {
                    text = if (!loaded) "Loading…" else if (all.isEmpty()) "No saved articles yet." else "No matches."
                    t?.let { setTextColor(it.textDim) }
                }
                return
            }
            // At most 200 rows are drawn. Articles chosen beyond that cap remain in chosen.
            for (a in shown.take(200)) {
                val row = HomePickRowBinding.inflate(infl, b.pickContainer, true)
                row.pickCheck.text = ArticleAdapter.displayTitle(a)
                // The checked state is set before the listener is attached, so a redraw never
                // alters chosen.
                row.pickCheck.isChecked = a.id in chosen
                t?.let { row.pickCheck.setTextColor(it.text) }
                row.pickCheck.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) chosen.add(a.id) else chosen.remove(a.id)
                }
            }
        }

        paint("")
        // The first paint shows the loading message. After data.everything() returns, the list is
        // redrawn with whatever search text was typed in the meantime.
        scope.launch { all = data.everything(); loaded = true; paint(b.pickSearch.text.toString()) }
        b.pickSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = paint(s?.toString() ?: "")
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        b.pickDone.setOnClickListener {
            // Previously picked ids keep their order, and new ones follow in the order they were
            // checked. toMutableSet keeps insertion order. For example, current [a,b,c] with b
            // unchecked and then d and e checked gives [a,c,d,e].
            val ordered = current.filter { it in chosen } + chosen.filter { it !in current }
            sheet.dismiss()
            onDone(ordered)
        }
        sheet.show()
    }

    /**
     * Opens fully expanded. skipCollapsed makes a downward drag dismiss the sheet rather than stop
     * at a collapsed height.
     */
    private fun sheet(view: View): BottomSheetDialog {
        val d = BottomSheetDialog(activity)
        d.setContentView(view)
        d.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        d.behavior.skipCollapsed = true
        // The height is 85% of the display height, so 2000 px gives 1700. It is only set when the
        // view already has layout params.
        view.layoutParams?.height = (activity.resources.displayMetrics.heightPixels * 0.85).toInt()
        return d
    }

    private fun tintPanel(view: View, t: PocketTheme) {
        (view.background as? GradientDrawable)?.let { g ->
            val copy = (g.mutate() as GradientDrawable)
            copy.setColor(t.surface)
            // The stroke width is the density truncated to an int and kept at least 1 px, so 2.75
            // gives 2 and 0.75 gives 1.
            copy.setStroke(view.resources.displayMetrics.density.toInt().coerceAtLeast(1), t.border)
            view.background = copy
        }
    }
}
