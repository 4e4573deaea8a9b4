main_path="shop";
lar_path="laravel";
