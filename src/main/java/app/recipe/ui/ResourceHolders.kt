package app.recipe.ui

typealias StringRes = com.seltaria.easyrecipes.R.string
typealias IdRes = com.seltaria.easyrecipes.R.id
typealias AppColors = com.seltaria.easyrecipes.R.color
typealias AppDrawables = com.seltaria.easyrecipes.R.drawable
typealias BoolResourceIds = com.seltaria.easyrecipes.R.bool
typealias MenuResourceIds = com.seltaria.easyrecipes.R.style
typealias FontResourceIds = com.seltaria.easyrecipes.R.font
typealias DimenRes = com.seltaria.easyrecipes.R.dimen
typealias LayoutRes = com.seltaria.easyrecipes.R.layout
