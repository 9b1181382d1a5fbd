package res

typealias ViewIds = com.seltaria.easyrecipes.R.id
typealias Layouts = com.seltaria.easyrecipes.R.layout
